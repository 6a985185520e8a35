/*
 * Loads the persons at a place, passing the Place with the width and height to the client's
 * getPersons after FacesInLoader's login and profile checks.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;

import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;

import java.io.IOException;

public class PlacePersonsLoader extends FacesInLoader<Person[]> {

    private int mWidth;
    private int mHeight;
    private Place mPlace;

    public PlacePersonsLoader(Context context, boolean refresh,
            Place place, int width, int height) {
        super(context, refresh);
        mPlace = place;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Person[] loadInBackgroundAbstract() throws IOException {
        return mHttpClient.getPersons(mWidth, mHeight, mPlace);
    }

}
