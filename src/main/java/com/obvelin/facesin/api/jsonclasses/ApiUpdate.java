package com.obvelin.facesin.api.jsonclasses;

import java.util.List;

/**
 * Body of "update": the logged-in networks, answered with the user's faces, or a location alone.
 */
public class ApiUpdate {
    public String app;
    public ApiPhoto photo;
    public String referral;
    public ApiSn[] sns;
    public ApiLocation loc;

    public ApiUpdate setApp(String app) { this.app = app; return this; }

    public ApiUpdate setPhoto(ApiPhoto photo) { this.photo = photo; return this; }

    public ApiUpdate setReferral(String referral) { this.referral = referral; return this; }

    public ApiUpdate setSns(List<ApiSn> sns) { this.sns = sns.toArray(new ApiSn[sns.size()]); return this; }

    public ApiUpdate setLoc(ApiLocation loc) { this.loc = loc; return this; }
}
