package com.obvelin.facesin.api.jsonclasses;

/**
 * Body of "events": the events since an epoch time in seconds.
 */
public class ApiEvent {
    public long since;

    public void setSince(long since) {
        this.since = since;
    }
}
