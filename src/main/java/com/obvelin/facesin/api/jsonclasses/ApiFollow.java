package com.obvelin.facesin.api.jsonclasses;

/**
 * Body of "person" that follows or unfollows a person.
 */
public class ApiFollow {
    public boolean follow;
    public String id;

    public ApiFollow setFollow(boolean follow) { this.follow = follow; return this; }

    public ApiFollow setId(String id) { this.id = id; return this; }
}
