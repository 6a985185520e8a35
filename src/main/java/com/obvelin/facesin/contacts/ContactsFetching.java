package com.obvelin.facesin.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.obvelin.facesin.domain.Person;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's contacts (those with an e-mail address or a phone number) through
 * ContactsContract. Needs the READ_CONTACTS permission.
 */
public class ContactsFetching {

    private static final String[] PROJECTION = {Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1};

    private Context mContext;

    public ContactsFetching(Context context) {
        mContext = context;
    }

    /**
     * The whole address book.
     */
    public List<Contact> fetchContacts() {
        return fetchContacts(null, null);
    }

    /**
     * The contacts whose name is the person's name, ignoring case.
     */
    public List<Contact> fetchContacts(Person person) {
        return fetchContacts(Data.DISPLAY_NAME + " = ? COLLATE NOCASE", new String[]{person.cn});
    }

    private List<Contact> fetchContacts(String selection, String[] selectionArgs) {
        Map<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();
        Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, PROJECTION, selection, selectionArgs, null);
        if (c == null) {
            return new ArrayList<Contact>();
        }
        try {
            while (c.moveToNext()) {
                // A contact's rows hold one datum each; only e-mails and phone numbers are kept.
                boolean isEmail = Email.CONTENT_ITEM_TYPE.equals(c.getString(2));
                if (!isEmail && !Phone.CONTENT_ITEM_TYPE.equals(c.getString(2))) {
                    continue;
                }
                Contact contact = contacts.get(c.getLong(0));
                if (contact == null) {
                    contact = new Contact(c.getString(1));
                    contacts.put(c.getLong(0), contact);
                }
                (isEmail ? contact.emails : contact.phoneNumbers).add(c.getString(3));
            }
        } finally {
            c.close();
        }
        return new ArrayList<Contact>(contacts.values());
    }
}
