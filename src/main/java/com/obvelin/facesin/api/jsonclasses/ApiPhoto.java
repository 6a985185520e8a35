package com.obvelin.facesin.api.jsonclasses;

/**
 * The size, in pixels, of the photos the API should hand out.
 */
public class ApiPhoto {
    public int width;
    public int height;

    public ApiPhoto(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
