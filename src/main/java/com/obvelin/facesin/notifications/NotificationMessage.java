/*
 * Holds the serializable message part of a notification: texts, place, face ids and the person it
 * concerns. NotifInviteService reads person's cn and photo from here.
 */
package com.obvelin.facesin.notifications;

import com.obvelin.facesin.domain.Person;

import java.io.Serializable;
import java.util.Arrays;

public class NotificationMessage implements Serializable {
    private static final long serialVersionUID = 732267165232677270L;

    public String title;
    public String photo;
    public String summary;
    public String text;
    public String dialog;
    public String place;
    public String[] faces;
    /**
     * NotificationUtils uses person.photo when photo is null.
     */
    public Person person;

    public NotificationMessage() {
    }

    /**
     * Sets only text, place and faces. Every other field stays null.
     */
    public NotificationMessage(String text, String place, String[] faces) {
        this.text = text;
        this.place = place;
        this.faces = faces;
    }

    @Override
    public String toString() {
        return "NotificationMessage{" +
                "title='" + title + '\'' +
                ", photo='" + photo + '\'' +
                ", summary='" + summary + '\'' +
                ", text='" + text + '\'' +
                ", dialog='" + dialog + '\'' +
                ", place='" + place + '\'' +
                ", faces=" + Arrays.toString(faces) +
                ", person=" + person +
                '}';
    }
}
