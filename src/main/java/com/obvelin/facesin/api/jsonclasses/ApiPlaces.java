package com.obvelin.facesin.api.jsonclasses;

import java.util.List;

/**
 * Body of "places": the places around lat, lon on the given networks.
 */
public class ApiPlaces {
    public double lat;
    public double lon;
    public List<String> sns;

    public ApiPlaces setLatLon(double lat, double lon) { this.lat = lat; this.lon = lon; return this; }

    public ApiPlaces setSns(List<String> sns) { this.sns = sns; return this; }
}
