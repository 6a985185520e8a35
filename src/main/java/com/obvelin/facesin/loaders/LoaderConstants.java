/*
 * Integer ids that tell apart the loaders started through one LoaderManager; each value from 1 to
 * 16 is used once, so a new loader needs an unused value or it would share another loader's slot.
 */
package com.obvelin.facesin.loaders;

public class LoaderConstants {

    public final static int LOADER_ID_LOAD_FRIENDS = 1;

    public final static int LOADER_ID_LOAD_FACES = 2;
    public final static int LOADER_ID_LOAD_STORIES = 3;
    public final static int LOADER_ID_LOAD_PLACES = 4;
    public final static int LOADER_ID_MAP_SEARCH = 5;
    public final static int LOADER_ID_LOAD_PERSON_STORIES = 6;

    public final static int LOADER_ID_ME_SCREEN = 7;
    public final static int LOADER_ID_PERSON_DETAILS = 8;
    public final static int LOADER_ID_PERSON_RECENTS = 9;

    public final static int LOADER_ID_PLACE_PERSONS = 10;
    public final static int LOADER_ID_STORY_PLACE_PERSONS = 11;
    public final static int LOADER_ID_PERSON_CONTACT = 12;
    public final static int LOADER_ID_INVITE_GEOFENCE = 13;
    public final static int LOADER_ID_NAW_ACL = 14;
    public final static int LOADER_ID_LOAD_EVENTS = 15;
    public final static int LOADER_ID_EVENT_PERSONS = 16;
}
