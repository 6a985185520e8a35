/*
 * Looks up device contacts matching a person and returns the single match only when it has at
 * least one email or phone number; otherwise the result is null. It extends AsyncTaskLoader
 * directly, so no LoaderResult wraps the outcome.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.obvelin.facesin.App;
import com.obvelin.facesin.contacts.Contact;
import com.obvelin.facesin.contacts.ContactsFetching;
import com.obvelin.facesin.domain.Person;

import java.util.List;

public class PersonContactLoader extends AsyncTaskLoader<Contact> {

    private Contact mContact;
    private Person mPerson;

    public PersonContactLoader(Context context, Person person) {
        super(context);
        mPerson = person;
    }

    @Override
    public Contact loadInBackground() {
        List<Contact> contacts = new ContactsFetching(App.CONTEXT).fetchContacts(mPerson);
        Log.d("personContactLoader", "Got contacts by name: " + mPerson.cn + " = " + contacts);
        Contact contact = null;
        // Zero or several matches, such as two contacts with the same name, give null rather than
        // a guess.
        if (contacts != null && contacts.size() == 1) {
            contact = contacts.get(0);
            // Only a contact with at least one e-mail or phone number is useful
            if ((contact.emails != null && contact.emails.size() > 0)
                    || (contact.phoneNumbers != null && contact.phoneNumbers.size() > 0)) {
                return contact;
            }
        }
        return null;
    }

    @Override
    protected void onStartLoading() {
        // A stored contact is delivered at once; otherwise a background load starts.
        if (mContact != null) {
            deliverResult(mContact);
        } else {
            forceLoad();
        }
    }

}
