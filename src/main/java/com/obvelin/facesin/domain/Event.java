/*
 * Serializable event record that can be tested for equality and ordered by time. equals and
 * hashCode both draw on id, cn, sn, url, ts and place. Two events with those fields equal
 * therefore count as the same even when faces or photo differ. compareTo looks at ts alone, so two
 * events with equal ts order as 0 without being equal.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class Event implements Serializable, Comparable<Event> {
    private static final long serialVersionUID = 1002274070978331081L;

    @SuppressWarnings("unused")
    public String id;

    @SuppressWarnings("unused")
    public String url;

    @SuppressWarnings("unused")
    public String cn;

    @SuppressWarnings("unused")
    public long ts;

    @SuppressWarnings("unused")
    public String sn;

    @SuppressWarnings("unused")
    public Place place;

    @SuppressWarnings("unused")
    public Person[] faces;

    @SuppressWarnings("unused")
    public String photo;

    @Override
    public boolean equals(Object o) {
        // result starts true and only a mismatch clears it, so a same-class Event whose compared
        // fields all match returns true.
        boolean result = true;

        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            Event event = (Event) o;

            // Fields are checked in this order and the first mismatch ends the chain.
            if (ts != event.ts) {
                result = false;
            } else if (!cn.equals(event.cn)) {
                result = false;
            } else if (!id.equals(event.id)) {
                result = false;
            } else if (!place.equals(event.place)) {
                result = false;
            } else if (!sn.equals(event.sn)) {
                result = false;
            } else if (!url.equals(event.url)) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + cn.hashCode();
        result = 31 * result + sn.hashCode();
        result = 31 * result + url.hashCode();
        // Folds the 64-bit ts into an int by XORing its high and low halves, e.g. ts 4294967297
        // gives 4294967296 after the XOR, which casts to 0.
        result = 31 * result + (int) (ts ^ (ts >>> 32));
        result = 31 * result + place.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // photo is printed but faces is left out.
        return "Event{" +
                "id='" + id + '\'' +
                ", cn='" + cn + '\'' +
                ", sn='" + sn + '\'' +
                ", url='" + url + '\'' +
                ", ts=" + ts +
                ", place=" + place +
                ", photo='" + photo + '\'' +
                '}';
    }

    /**
     * Orders by ts; events with equal ts compare as 0. A null argument gives 1.
     */
    @Override
    public int compareTo(Event another) {
        return another == null || ts > another.ts ? 1 : ts < another.ts ? -1 : 0;
    }
}
