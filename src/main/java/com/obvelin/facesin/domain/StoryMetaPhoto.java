/*
 * Serializable pair of integer width and height, reached through StoryMeta.photo.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class StoryMetaPhoto implements Serializable {

    private static final long serialVersionUID = -4292637749875550631L;

    @SuppressWarnings("unused")
    public int width;

    @SuppressWarnings("unused")
    public int height;
}
