/*
 * Holds one serializable action attached to a notification, with public fields filled in
 * elsewhere. An action can hold nested child actions. NotificationUtils reads the type, photo and
 * children to find feedback and edit actions and to pick a photo.
 */
package com.obvelin.facesin.notifications;

import com.obvelin.facesin.domain.Place;

import java.io.Serializable;
import java.util.Arrays;

public class NotificationAction implements Serializable {
    /**
     * A fixed serialization id lets instances stored in intent extras be read back even if the
     * class changes.
     */
    private static final long serialVersionUID = -932455224700581843L;

    public String type;
    public String url;
    public Place place;
    public String sn;
    public String id;
    public String cn;
    public String photo;
    public String response;
    /**
     * Child actions. getEditAction looks one level down, under a "feedback" action, for an "edit"
     * child.
     */
    public NotificationAction[] actions;
    public String storageUrl;
    public String email;
    public String subject;
    public String text;
    public String to;

    /**
     * Nested actions go through Arrays.toString, which calls their own toString recursively. Null
     * fields print as "null".
     */
    @Override
    public String toString() {
        return "NotificationAction{" +
                "type='" + type + '\'' +
                ", url='" + url + '\'' +
                ", place=" + place +
                ", sn='" + sn + '\'' +
                ", id='" + id + '\'' +
                ", cn='" + cn + '\'' +
                ", photo='" + photo + '\'' +
                ", response='" + response + '\'' +
                ", actions=" + Arrays.toString(actions) +
                ", storageUrl='" + storageUrl + '\'' +
                ", email='" + email + '\'' +
                ", subject='" + subject + '\'' +
                ", text='" + text + '\'' +
                ", to='" + to + '\'' +
                '}';
    }
}
