/*
 * Serializable user with id, first and last name and a photo; a Person constructor turns it into a
 * cn of both names and a sized photo.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class FoursquareUser implements Serializable {

    private static final long serialVersionUID = -7021636983019664362L;

    @SuppressWarnings("unused")
    public String id;

    @SuppressWarnings("unused")
    public String firstName;

    @SuppressWarnings("unused")
    public String lastName;

    @SuppressWarnings("unused")
    public FoursquarePhoto photo;
}
