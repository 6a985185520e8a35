/*
 * Serializable holder for two LatLon values, kept in the fields sw and ne.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class BBox implements Serializable {

    private static final long serialVersionUID = 3521384616370297289L;
    public LatLon sw;
    public LatLon ne;
}
