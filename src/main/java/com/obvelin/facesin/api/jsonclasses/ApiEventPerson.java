package com.obvelin.facesin.api.jsonclasses;

/**
 * Body of "persons" for the people at an event.
 */
public class ApiEventPerson {
    public String event;
    public String sn;
}
