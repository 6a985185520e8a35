package com.obvelin.facesin.api.jsonclasses;

import java.util.List;

/**
 * Body of "person": one person, by FacesIn id or by id on network sn, with or without stories.
 */
public class ApiPerson {
    public String id;
    public String sn;
    public String[] publicSns;
    public boolean storyevents;
    public String[] sns;
    public ApiPhoto photo;

    public ApiPerson setId(String id) { this.id = id; return this; }

    public ApiPerson setSn(String sn) { this.sn = sn; return this; }

    public ApiPerson setPublicSns(String... publicSns) { this.publicSns = publicSns; return this; }

    public ApiPerson setStoryevents(boolean storyevents) { this.storyevents = storyevents; return this; }

    public ApiPerson setSns(List<String> sns) { return setSns(sns.toArray(new String[sns.size()])); }

    public ApiPerson setSns(String[] sns) { this.sns = sns; return this; }

    public ApiPerson setPhoto(ApiPhoto photo) { this.photo = photo; return this; }
}
