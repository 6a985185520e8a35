/*
 * Serializable story entry holding counts, flags, a place, an event, tags and a score. Person's
 * copy constructor calls this class's copy constructor to duplicate a story. compareTo orders by
 * distance alone, so two stories at the same distance compare as 0 even if their ts differ.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;
import java.util.List;

public class StoryEvent implements Serializable, Comparable<StoryEvent> {

    private static final long serialVersionUID = -5266305560239786659L;

    @SuppressWarnings("unused")
    public String id;

    @SuppressWarnings("unused")
    public int likes;

    @SuppressWarnings("unused")
    public int comments;

    @SuppressWarnings("unused")
    public Place place;

    @SuppressWarnings("unused")
    public Event event;

    @SuppressWarnings("unused")
    public StoryMeta meta;

    public long ts;

    @SuppressWarnings("unused")
    public boolean liked;

    @SuppressWarnings("unused")
    public boolean flipped;

    @SuppressWarnings("unused")
    public String photo;

    @SuppressWarnings("unused")
    public boolean requested;

    @SuppressWarnings("unused")
    public int distance;

    @SuppressWarnings("unused")
    public String sn;

    @SuppressWarnings("unused")
    public int when;

    @SuppressWarnings("unused")
    public String notification;

    @SuppressWarnings("unused")
    public String msg;

    @SuppressWarnings("unused")
    public FaceTag[] faces;

    @SuppressWarnings("unused")
    public List<String> actions;

    /**
     * Boxed so it can be null; PersonImportanceComparator adds it only when it is set.
     */
    @SuppressWarnings("unused")
    public Integer score;


    public String toString(){
        return "StoryEvent [likes=" + likes + ", place=" + place + " event="+ event + ", ts=" + ts + "]";
    }

    public StoryEvent() {
    }

    /**
     * Creates a new Place from the source's place but shares event and the actions list with the
     * source; meta, faces and score are not copied and stay null.
     */
    public StoryEvent(StoryEvent storyevent) {
        id = storyevent.id;
        likes = storyevent.likes;
        comments = storyevent.comments;
        place = new Place(storyevent.place);
        ts = storyevent.ts;
        liked = storyevent.liked;
        flipped = storyevent.flipped;
        photo = storyevent.photo;
        requested = storyevent.requested;
        sn = storyevent.sn;
        distance = storyevent.distance;
        when = storyevent.when;
        notification = storyevent.notification;
        msg = storyevent.msg;
        event = storyevent.event;
        actions = storyevent.actions;
    }

    @Override
    public int compareTo(StoryEvent another) {
        // Nearer stories sort first, e.g. distances 3 and 7 give -1.
        return (distance < another.distance) ? -1 : (distance > another.distance) ? 1:0;
    }
}
