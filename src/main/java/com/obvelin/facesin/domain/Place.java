/*
 * Holds one place as public fields and gives it value semantics: equality and hash code use only
 * id and sn, so a copy made with the copy constructor equals its source, while sorting uses
 * distance alone. Because equality ignores distance, two equal places can still compare as
 * different under compareTo, and two places at the same distance compare as 0 without being equal.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

/**
 * A place from the FacesIn API or a network (Foursquare venue, Facebook page, geonames area...).
 * Two places are equal when they have the same id on the same network; the natural order is by
 * distance, nearest first.
 */
public class Place implements Serializable, Comparable<Place> {

    /**
     * Fixed value; changing it makes places serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -3190473384514906201L;

    public String id;

    public String sn;

    public String cn;

    /** Country or city the place lies in. */
    public String c;

    public String address;

    public String category;

    public String photo;

    public double lat;

    public double lon;

    public BBox bbox;

    /** Radius of the place's area in meters. */
    public int radius;

    /** Radius of the place's area in meters, as geonames areas give it. */
    public int r;

    /** Meters from the user, filled in by the client. */
    public int distance;

    /** Set when a check-in here should be published on Foursquare instead. */
    public boolean changeToFs;

    public Place() {
    }

    /**
     * Copies every field of place; a null place leaves the defaults.
     */
    public Place(Place place) {
        if (place == null) return;
        id = place.id;
        sn = place.sn;
        cn = place.cn;
        c = place.c;
        address = place.address;
        category = place.category;
        photo = place.photo;
        lat = place.lat;
        lon = place.lon;
        // The BBox is shared, not copied, so both places refer to the same object.
        bbox = place.bbox;
        radius = place.radius;
        r = place.r;
        distance = place.distance;
        changeToFs = place.changeToFs;
    }

    @Override
    public int compareTo(Place another) {
        // Compares instead of subtracting, which keeps the order right for any int distances; e.g.
        // 120 against 80 gives 1, so the 80 m place sorts first.
        return (distance < another.distance) ? -1 : (distance > another.distance) ? 1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Place)) return false;
        Place other = (Place) o;
        // A null id or network matches only another null, so two fresh places with no id and no sn
        // are equal.
        return (id == null ? other.id == null : id.equals(other.id))
                && (sn == null ? other.sn == null : sn.equals(other.sn));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal places always hash alike; a null field
        // counts as 0.
        return 31 * (id == null ? 0 : id.hashCode()) + (sn == null ? 0 : sn.hashCode());
    }

    @Override
    public String toString() {
        return "Place [id=" + id + ", sn=" + sn + ", cn=" + cn + ", lat=" + lat + ", lon=" + lon + "]";
    }
}
