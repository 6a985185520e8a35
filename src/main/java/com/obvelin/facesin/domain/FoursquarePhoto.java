/*
 * Holds prefix and suffix strings; Person puts a width x height size between them to form a photo
 * address.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class FoursquarePhoto implements Serializable {

    private static final long serialVersionUID = 5176768281610975607L;

    @SuppressWarnings("unused")
    public String prefix;

    @SuppressWarnings("unused")
    public String suffix;
}
