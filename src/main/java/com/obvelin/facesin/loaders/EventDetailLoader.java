/*
 * Loads one event's details by passing the given Event to the shared client, after FacesInLoader's
 * login and profile checks have run.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;

import com.obvelin.facesin.domain.Event;

import java.io.IOException;

public class EventDetailLoader extends FacesInLoader<Event> {

    private int mWidth;
    private int mHeight;
    private Event mEvent;

    public EventDetailLoader(Context context, boolean forceUpdate, Event event, int width, int height) {
        super(context, forceUpdate);
        mEvent = event;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Event loadInBackgroundAbstract() throws IOException {
        return mHttpClient.getEvent(mEvent);
    }

}
