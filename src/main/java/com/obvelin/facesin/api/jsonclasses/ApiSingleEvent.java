package com.obvelin.facesin.api.jsonclasses;

/**
 * Body of "event": one event by its id on its network.
 */
public class ApiSingleEvent {
    public String id;
    public String sn;

    public ApiSingleEvent(String id, String sn) {
        this.id = id;
        this.sn = sn;
    }
}
