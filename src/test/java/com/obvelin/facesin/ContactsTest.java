/*
 * Checks that, after log-in, the phone's contacts reach the server, that they are sent again only
 * when the last send is more than seven days old, and that a storyline's share action is addressed
 * from the matching address-book entry. AddressBook answers queries on the contacts authority from
 * one SQLite table that addressBook rebuilds on each call. onServer reads what reached the server.
 * storyline and share drive a push through to the intent the share bar hands out. Each test fills
 * the address book before logging in.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.obvelin.facesin.api.FacesInHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The address book sent to the server once a week; a person's entry in it on the person's storyline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ContactsTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The phone's address book: the contacts provider's data rows (name, e-mail or phone), kept in memory. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static and shared by every provider instance; addressBook replaces it, and query reads
         * it, so addressBook must run before anything queries the provider.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only URIs whose path ends in /emails get an extra MIME-type filter, so such a query
            // sees only e-mail rows; any other URI runs the caller's selection over all rows.
            if (uri.getPath().endsWith("/emails")) {
                // concatenateWhere ANDs the caller's selection, if any, with the MIME-type test;
                // appendSelectionArgs adds its argument last, so the placeholders and arguments
                // stay in the same order.
                selection = DatabaseUtils.concatenateWhere(selection, ContactsContract.Data.MIMETYPE + " = ?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[]{Email.CONTENT_ITEM_TYPE});
            }
            // The table name is always data, the one addressBook creates; grouping and having are
            // null.
            return db.query("data", projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are never applied: insert returns null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The address book holds these people, each a name and e-mail addresses or phone numbers. */
    static void addressBook(String[]... people) {
        // A new in-memory database on every call, so a later call replaces the whole address book
        // instead of adding to it.
        AddressBook.db = SQLiteDatabase.create(null);
        // The columns carry the contacts provider's data column names, with data1 holding the
        // address or number, so the app's queries find them.
        AddressBook.db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT, photo_thumb_uri TEXT)");
        // The array index becomes contact_id, and each entry after the name becomes its own row;
        // for example, {name, e-mail, phone} at index 1 makes two rows with contact_id 1 and the
        // same display name.
        for (int c = 0; c < people.length; c++)
            for (int i = 1; i < people[c].length; i++) {
                ContentValues row = new ContentValues();
                row.put("contact_id", c);
                row.put("display_name", people[c][0]);
                // Any entry containing @ is stored as an e-mail; anything else is stored as a
                // phone number.
                row.put("mimetype", people[c][i].contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
                row.put("data1", people[c][i]);
                AddressBook.db.insert("data", null, row);
            }
        // Registering under the contacts authority sends the app's resolver queries to this table.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    static String onServer() throws Exception {
        // Takes user u1's contacts field from the server records and turns double quotes into
        // single ones, so expectations can be written in single-quoted JSON; a missing field
        // concatenates to the text null.
        return (PushTest.records().getAsJsonObject("users").getAsJsonObject("u1").get("contacts") + "").replace('"', '\'');
    }

    /** Diogo's storyline, as a push's storyline action opens it. */
    static Intent storyline() throws Exception {
        // One push with a single storyline action; its notification is found below by the hash of
        // the push id.
        PushTest.push("[{'id':'c-sl','msg':{'text':'Diogo is at LX Factory'},'actions':[{'type':'storyline','id':'li-diogo','sn':'linkedin','cn':'Diogo Santos'}]}]");
        // Tapping the content intent yields the activity intent the notification would start.
        return PushTest.tap(PushTest.shown("c-sl".hashCode()).contentIntent);
    }

    /** What the share bar of the storyline hands to the app the user picks. */
    static Intent share(Intent storyline) throws Exception {
        final Activity screen = Screen.launch(storyline);
        Screen.waitFor("the share bar", () -> Screen.text(screen).contains("Share FacesIn with Diogo Santos"));
        // The share bar's button is the view with id currentLocation; clicking it starts a
        // chooser, and the intent inside the chooser's EXTRA_INTENT is what the picked app
        // receives.
        screen.findViewById(R.id.currentLocation).performClick();
        Intent chooser = PushTest.started();
        Screen.close(screen);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theAddressBookGoesToTheServerAndAFriendsEntryToHisShare() throws Exception {
        // The first person has only an e-mail, and the second has an e-mail and a phone; on the
        // server, the list keeps this order and gives an empty list for any kind a person lacks.
        addressBook(new String[]{"Diogo Santos", "diogo.santos@mail.example"}, new String[]{"Rita Sousa", "rita@mail.example", "+351912345678"});
        PushTest.loggedIn("LinkedIn");
        Screen.waitFor("the address book on the server", () -> onServer().equals("[{'cn':'Diogo Santos','emails':['diogo.santos@mail.example'],"
                + "'phoneNumbers':[]},{'cn':'Rita Sousa','emails':['rita@mail.example'],'phoneNumbers':['+351912345678']}]"));

        // The friend's only entry is an e-mail, so sharing gives a SENDTO mailto to that address,
        // with the subject and body inside the URI.
        Intent mail = share(storyline());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:diogo.santos@mail.example?subject=Try FacesIn&body=I'm using FacesIn to see which friends are nearby. "
                + "Get it here: http://getapp.example/download", mail.getDataString());
    }

    @Test
    public void theAddressBookIsSentAgainAWeekLaterAndOnlyOneEntryPerNameIsUsed() throws Exception {
        addressBook(new String[]{"Rita Sousa", "rita@mail.example"});
        PushTest.loggedIn("LinkedIn");
        Screen.waitFor("the address book on the server", () -> onServer().equals("[{'cn':'Rita Sousa','emails':['rita@mail.example'],'phoneNumbers':[]}]"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
        // Milliseconds in one day.
        long day = 24 * 3600 * 1000;

        // A last send six days ago must not trigger a new upload; one eight days ago must.
        for (long ago : new long[]{6 * day, 8 * day}) {
            // The last two people differ only in the letter case of their name.
            addressBook(new String[]{"Rita Sousa", "rita@mail.example"}, new String[]{"Diogo Santos", "+351966000111"}, new String[]{"diogo santos", "+351966000222"});
            prefs.edit().putLong(FacesInHttpClient.SP_LAST_SEND_CONTACTS_TS, System.currentTimeMillis() - ago).commit();
            // The last-update time before the broadcast; the wait below ends once the update
            // stores a new time.
            long updated = prefs.getLong("facesin_last_update", 0);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // the phone restarts: an update
            // Runs the receiver queued on the main looper.
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // Polls every 20 ms for up to 30 seconds; the assertion fails the test if the update
            // never stores a new time.
            for (long end = System.currentTimeMillis() + 30000; prefs.getLong("facesin_last_update", 0) == updated; Thread.sleep(20))
                assertTrue("the update", System.currentTimeMillis() < end);
            Intent contacts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            // The next started service is the contacts loader exactly when the backdating exceeds
            // seven days: false for six days, true for eight.
            assertEquals(ago > 7 * day, contacts != null && contacts.getComponent().getClassName().endsWith("ContactsLoaderService"));
        }
        // startsWith fixes only the first two people; what follows for the second same-name entry
        // is not asserted.
        Screen.waitFor("the address book sent again", () -> onServer().startsWith("[{'cn':'Rita Sousa','emails':['rita@mail.example'],"
                + "'phoneNumbers':[]},{'cn':'Diogo Santos','emails':[],'phoneNumbers':['+351966000111']},"));

        Intent storyline = storyline();
        Intent message = share(storyline); // two entries by his name: none is his
        // With no single matching entry, the share is a plain SEND of type message/rfc822.
        assertEquals(Intent.ACTION_SEND, message.getAction());
        assertEquals("message/rfc822", message.getType());
        // Now one entry holds both numbers, so the share becomes an smsto to both numbers, joined
        // by a comma.
        addressBook(new String[]{"Diogo Santos", "+351966000111", "+351966000222"});
        assertEquals("smsto:+351966000111,+351966000222?body=I'm using FacesIn to see which friends are nearby. Get it here: "
                + "http://getapp.example/download", share(storyline).getDataString());
    }
}
