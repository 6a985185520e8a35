package com.obvelin.facesin.domain;

import java.io.Serializable;

/**
 * Holds only a StoryMetaPhoto; photo stays null until assigned.
 */
public class StoryMeta implements Serializable {

    private static final long serialVersionUID = -8188044590134550364L;

    @SuppressWarnings("unused")
    public StoryMetaPhoto photo;

}
