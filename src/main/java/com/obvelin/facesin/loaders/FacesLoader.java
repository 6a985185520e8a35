/*
 * Loads persons for the faces view, passing the width, height and nearby flag straight to the
 * client's getPersons after FacesInLoader's checks.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;

import com.obvelin.facesin.domain.Person;

import java.io.IOException;

public class FacesLoader extends FacesInLoader<Person[]> {

    private int w;

    private int h;
    private boolean wantsNearby;

    public FacesLoader(int w, int h, Context context, boolean forceRefresh, boolean wantsNearby) {
        super(context, forceRefresh);
        this.w = w;
        this.h = h;
        this.wantsNearby = wantsNearby;
    }

    @Override
    protected Person[] loadInBackgroundAbstract() throws IOException {
        return mHttpClient.getPersons(w, h, wantsNearby);
    }

}
