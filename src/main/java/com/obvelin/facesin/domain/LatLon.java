/*
 * Serializable coordinate pair of lat and lon doubles, used for the BBox corners.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class LatLon implements Serializable {

    private static final long serialVersionUID = 2478620697594876426L;
    @SuppressWarnings("unused")
    public double lat;

    @SuppressWarnings("unused")
    public double lon;
}
