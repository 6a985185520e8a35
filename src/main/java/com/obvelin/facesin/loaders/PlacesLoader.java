/*
 * Loads the list of places from the server with the client FacesInLoader prepares before each
 * fetch.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;

import com.obvelin.facesin.domain.Place;

import java.io.IOException;

public class PlacesLoader extends FacesInLoader<Place[]> {

    public PlacesLoader(Context context, boolean forceRefresh) {
        super(context, forceRefresh);
    }

    @Override
    protected Place[] loadInBackgroundAbstract() throws IOException {
        return mHttpClient.getPlaces();
    }

}
