package com.obvelin.facesin.api.jsonclasses;

/**
 * Body of "vibe": the person the user sends a vibe to.
 */
public class ApiVibe {
    public String id;

    public ApiVibe(String id) {
        this.id = id;
    }
}
