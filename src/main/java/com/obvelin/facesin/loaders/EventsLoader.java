/*
 * Loads the list of events from the server through the client that FacesInLoader prepares before
 * each call.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;

import com.obvelin.facesin.domain.Event;

import java.io.IOException;

public class EventsLoader extends FacesInLoader<Event[]> {

    public EventsLoader(Context context, boolean forceUpdate) {
        super(context, forceUpdate);
    }

    @Override
    protected Event[] loadInBackgroundAbstract() throws IOException {
        return mHttpClient.getEvents();
    }

}
