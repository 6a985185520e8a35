package com.obvelin.facesin.api.jsonclasses;

/**
 * A location fix; share tells whether others nearby may see it.
 */
public class ApiLocation {
    public double lat;
    public double lon;
    public long ts;
    public int acc;
    public boolean share;

    public ApiLocation(double lat, double lon, long ts, int acc, boolean share) {
        this.lat = lat;
        this.lon = lon;
        this.ts = ts;
        this.acc = acc;
        this.share = share;
    }
}
