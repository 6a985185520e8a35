package com.obvelin.facesin.api.jsonclasses;

/**
 * One logged-in network with its token (and secret, for the networks that have one).
 */
public class ApiSn {
    public String sn;
    public String token;
    public String secret;

    public ApiSn(String sn, String token, String secret) {
        this.sn = sn;
        this.token = token;
        this.secret = secret;
    }
}
