package com.obvelin.facesin.api.jsonclasses;

import java.util.List;

/**
 * Body of "persons": the people known on the given networks (and nearby), or those at a place.
 */
public class ApiPersons {
    public ApiPhoto photo;
    public List<String> sns;
    public Boolean wantsBlackList;
    public String[] publicSns;
    public String place;
    public String sn;

    public ApiPersons setPhoto(ApiPhoto photo) { this.photo = photo; return this; }

    public ApiPersons setSns(List<String> sns) { this.sns = sns; return this; }

    public ApiPersons setWantsBlackList(Boolean wantsBlackList) { this.wantsBlackList = wantsBlackList; return this; }

    public ApiPersons setPublicSns(String... publicSns) { this.publicSns = publicSns; return this; }

    public ApiPersons setPlace(String place) { this.place = place; return this; }

    public ApiPersons setSn(String sn) { this.sn = sn; return this; }
}
