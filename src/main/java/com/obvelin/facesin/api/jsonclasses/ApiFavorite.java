package com.obvelin.facesin.api.jsonclasses;

/**
 * Body of "person" that marks a person as favourite or not.
 */
public class ApiFavorite {
    public boolean favorite;
    public String id;

    public ApiFavorite setFavorite(boolean favorite) { this.favorite = favorite; return this; }

    public ApiFavorite setId(String id) { this.id = id; return this; }
}
