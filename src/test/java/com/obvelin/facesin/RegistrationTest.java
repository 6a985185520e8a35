/*
 * Robolectric tests of what the app sends the server about this install. An install-referrer
 * broadcast is stored in preferences and later carried in the user update, and the GCM
 * registration id is saved with the app version, tied to the user and attached to feedback. Both
 * tests read the server's records through PushTest's helpers.
 */
package com.obvelin.facesin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvelin.facesin.gcm.GcmRegister;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The install referrer goes with the update; the registration id names this device on the API calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RegistrationTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    @Test
    public void theInstallReferrerIsSentWithTheUpdate() throws Exception {
        // nanoTime makes the referrer unique to this run, so the check cannot pass on a value left
        // over from an earlier run.
        String referrer = "utm_source=friend&utm_content=" + System.nanoTime();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        Screen.idle();
        // The receiver stores the referrer right away, before any login.
        assertEquals(referrer, PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getString(InstallReferrerReceiver.INSTALL_REFERRAL, null));
        PushTest.loggedIn("Twitter");
        // After login the user update carries the referrer, which the server keeps under the
        // user's record.
        Screen.waitFor("the referrer on the server", () -> PushTest.records().getAsJsonObject("users").get("u1").toString().contains(referrer));
    }

    @Test
    public void theRegistrationIdNamesThisDeviceOnItsCalls() throws Exception {
        PushTest.loggedIn("Twitter");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT);
        String id = prefs.getString("gcm-registration-id", null);
        // The app's saved id must equal the one the GCM library keeps in its own preferences.
        assertEquals(App.CONTEXT.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE).getString("registration_id", null), id);
        // The app version is saved with the id.
        assertEquals(GcmRegister.getAppVersion(App.CONTEXT), prefs.getInt("gcm-app-version", 0));
        assertEquals("u1", PushTest.records().getAsJsonObject("devices").get(id).getAsString()); // named by the update

        PushTest.push("[{'id':'g-1','msg':{'text':'Hello'}}]");
        PushTest.waitReported("g-1", "receive");
        // Feedback records carry the registration id in their gcm field.
        assertEquals(id, PushTest.reported("g-1", "receive").get("gcm").getAsString());
    }
}
