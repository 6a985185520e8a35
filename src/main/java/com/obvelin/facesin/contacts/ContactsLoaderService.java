package com.obvelin.facesin.contacts;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.gcm.GcmRegister;

import java.io.IOException;

/**
 * Sends the address book to the server and records when, so that it is sent again only a week
 * later (FacesInHttpClient starts this service after an update).
 */
public class ContactsLoaderService extends IntentService {

    public ContactsLoaderService() {
        super("ContactsLoaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            new FacesInHttpClient(GcmRegister.getInstance(this).getRegId())
                    .sendContacts(new ContactsFetching(this).fetchContacts());
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putLong(FacesInHttpClient.SP_LAST_SEND_CONTACTS_TS, System.currentTimeMillis()).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
