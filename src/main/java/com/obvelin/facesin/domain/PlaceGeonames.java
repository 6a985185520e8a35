/*
 * Serializable place with a cn title, an id and a geo array of doubles.
 */
package com.obvelin.facesin.domain;

import java.io.Serializable;

public class PlaceGeonames implements Serializable{

    private static final long serialVersionUID = -7695028963058821778L;

    @SuppressWarnings("unused")
    public String cn;

    @SuppressWarnings("unused")
    public String id;

    @SuppressWarnings("unused")
    public double[] geo;

    /**
     * Stores the title argument as cn and keeps the passed geo array itself rather than a copy.
     */
    public PlaceGeonames(String id, String title, double[] geo) {
        this.id = id;
        this.cn = title;
        this.geo = geo;
    }

    public PlaceGeonames(){

    }

}
