/*
 * Loads the persons of an event, passing the Event with the width and height to the client's
 * getPersons after FacesInLoader's login and profile checks.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;

import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.Person;

import java.io.IOException;

public class EventPersonsLoader extends FacesInLoader<Person[]> {

    private int mWidth;
    private int mHeight;
    private Event mEvent;

    public EventPersonsLoader(Context context, boolean forceUpdate, Event event, int width, int height) {
        super(context, forceUpdate);
        mEvent = event;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Person[] loadInBackgroundAbstract() throws IOException {
        return mHttpClient.getPersons(mWidth, mHeight, mEvent);
    }

}
