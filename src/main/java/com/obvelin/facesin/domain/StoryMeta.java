/*
 * Serializable wrapper holding a StoryMetaPhoto that carries a photo's width and height.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class StoryMeta implements Serializable {

    private static final long serialVersionUID = -8188044590134550364L;

    @SuppressWarnings("unused")
    public StoryMetaPhoto photo;

}
