package com.obvelin.facesin.api.jsonclasses;

/**
 * Body of "storyevent": a story's like and comment counts, and whether the user likes it.
 */
public class ApiStoryEvent {
    public String id;
    public String sn;
    public Integer likes;
    public Integer comments;
    public boolean favorite;

    public ApiStoryEvent(String id, String sn, Integer likes, Integer comments, boolean favorite) {
        this.id = id;
        this.sn = sn;
        this.likes = likes;
        this.comments = comments;
        this.favorite = favorite;
    }
}
