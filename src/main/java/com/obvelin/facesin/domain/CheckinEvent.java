/*
 * Serializable value bundling a face string, an sn string and a StoryEvent; the constructor stores
 * the three references exactly as passed.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class CheckinEvent implements Serializable{
    private static final long serialVersionUID = 128781219340881399L;

    public String face;
    public String sn;
    public StoryEvent storyevent;

    public CheckinEvent(String face, String sn, StoryEvent storyevent) {
        this.face = face;
        this.sn = sn;
        this.storyevent = storyevent;
    }
}
