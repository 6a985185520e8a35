/*
 * Serializable feedback record built by one of three constructors. Each sets type and id plus its
 * own payload: an action, a subject with text, or a list of selected people. Every constructor
 * stamps ts with the current time in whole seconds.
 */
package com.obvelin.facesin.domain;

import com.obvelin.facesin.invitegeofence.InviteGeoFencePerson;

import java.io.Serializable;
import java.util.List;

public class Feedback  implements Serializable{

    private static final long serialVersionUID = 4316165623425164532L;

    @SuppressWarnings("unused")
    public String id;

    @SuppressWarnings("unused")
    public String action;

    @SuppressWarnings("unused")
    public String type;

    @SuppressWarnings("unused")
    public Long ts;

    @SuppressWarnings("unused")
    public String subject;

    @SuppressWarnings("unused")
    public String text;

    @SuppressWarnings("unused")
    public List<InviteGeoFencePerson> selected;

    @Override
    public String toString() {
        return "Feedback [type=" + type + ", id=" + id + ", action=" + action
                + ", ts=" + ts + ", selected=" + selected + "]";
    }

    public Feedback(String type, String id, String action){
        this.type = type;
        this.id = id;
        this.action = action;
        // Integer division truncates the milliseconds, e.g. 1500 ms gives ts 1.
        ts = System.currentTimeMillis()/1000;
    }

    public Feedback(String type, String id, String subject, String text){
        this.type = type;
        this.id = id;
        this.subject = subject;
        this.text = text;
        ts = System.currentTimeMillis()/1000;
    }

    public Feedback(String type, String id, List<InviteGeoFencePerson> selected){
        this.type = type;
        this.id = id;
        this.selected = selected;
        ts = System.currentTimeMillis()/1000;
        // Clears photo and cn on each selected entry in place, so the objects in the caller's list
        // change too; a null list throws here.
        for( InviteGeoFencePerson item: selected){
            item.photo = null;
            item.cn = null;
        }
    }

}
