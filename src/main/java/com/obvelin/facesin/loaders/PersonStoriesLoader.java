/*
 * Loads a person's stories by id and sn; the client returns them on a Person object, hence the
 * Person result type.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;

import com.obvelin.facesin.domain.Person;

import java.io.IOException;

public class PersonStoriesLoader extends FacesInLoader<Person> {

    private String mPersonId;
    private String mSn;

    public PersonStoriesLoader(Context context, boolean forceUpdate, String personId, String sn) {
        super(context, forceUpdate);
        mPersonId = personId;
        mSn = sn;
    }

    @Override
    protected Person loadInBackgroundAbstract() throws IOException {
        return mHttpClient.getStories(mPersonId, mSn);
    }

}
