/*
 * Loads full details of the given person at the given width and height after FacesInLoader's
 * checks; the constructor takes the person first and the context fourth.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;

import com.obvelin.facesin.domain.Person;

import java.io.IOException;

public class PersonDetailsLoader extends FacesInLoader<Person> {

    private int mWidth;
    private int mHeight;
    private Person mPerson;

    public PersonDetailsLoader(Person person, int width, int height, Context context, boolean forceUpdate) {
        super(context, forceUpdate);
        mPerson = person;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Person loadInBackgroundAbstract() throws IOException {
        return mHttpClient.getPerson(mPerson, mWidth, mHeight);
    }

}
