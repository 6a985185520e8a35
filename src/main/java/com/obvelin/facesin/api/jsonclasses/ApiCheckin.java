package com.obvelin.facesin.api.jsonclasses;

import com.obvelin.facesin.domain.CheckinEvent;
import com.obvelin.facesin.domain.StoryEvent;

/**
 * Body of "checkin": a story posted on network sn by the user's face there.
 */
public class ApiCheckin extends CheckinEvent {
    private static final long serialVersionUID = 2213806957731410473L;

    public ApiCheckin(String face, String sn, StoryEvent storyevent) {
        super(face, sn, storyevent);
    }
}
