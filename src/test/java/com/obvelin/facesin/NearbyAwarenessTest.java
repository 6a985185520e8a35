/*
 * Robolectric tests that answer the main screen's nearby-awareness question and check the outcome
 * in shared preferences and on the server, read back through FacesTest.asAna. After a yes, the
 * test finds the repeating alarm that targets BackgroundLocationService and fires it by hand. Each
 * new fix set with Screen.locate must then appear as the place the server reports for u1. Firing
 * the alarm while offline must leave a pending flag that reconnecting clears. After a no, the
 * question must not come back, yet the alarm still exists and a boot broadcast schedules it again
 * after it is cancelled.
 */
package com.obvelin.facesin;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvelin.facesin.backend.BackgroundLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Nearby awareness, asked once, and the device's position sent in the background every 15 minutes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NearbyAwarenessTest {

    /**
     * Both fields come from the Robolectric application, so they see the same default preferences
     * and alarm schedule that the app writes during a test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The place where the server shows Ana to the people around her, or null when she shares no position. */
    private static String shared() throws Exception {
        // The server is asked for u1 with its storyevents, and the loop looks for the one whose id
        // is "nearby-u1". That story's place cn is the answer; if no such story exists the loop
        // ends and null means no shared position.
        for (JsonElement story : FacesTest.asAna("person", "{\"id\":\"u1\",\"storyevents\":true}").getAsJsonArray("storyevents")) {
            JsonObject se = story.getAsJsonObject();
            if (se.get("id").getAsString().equals("nearby-u1")) return se.getAsJsonObject("place").get("cn").getAsString();
        }
        return null;
    }

    /**
     * Sets the fix, then waits with shared() as the condition, so it passes only once the server
     * names this place and not merely when locate returns.
     */
    private void sentFrom(double lat, double lon, final String place) throws Exception {
        Screen.locate(lat, lon);
        Screen.waitFor("Ana's position at " + place, () -> place.equals(shared()));
    }

    /** The repeating alarm that starts the background location service. */
    static ShadowAlarmManager.ScheduledAlarm alarm() {
        // Alarms are matched by the component of the intent saved in their PendingIntent, not by
        // type or time, so other alarms are skipped; null means none starts
        // BackgroundLocationService.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            Intent started = Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (BackgroundLocationService.class.getName().equals(started.getComponent().getClassName())) return alarm;
        }
        return null;
    }

    @Test
    public void yesIsSentAsSharingWithTheFixOfEachAlarmAndOfflineOnceOnlineAgain() throws Exception {
        Screen.mainScreen("Twitter");
        // The latest AlertDialog is taken to be the question that the main screen raised.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Activate nearby awareness?", Shadows.shadowOf(question).getTitle().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // Both flags must be true: showed_naw_dialog records that the question was asked, and
        // nearbyAwareness records the answer.
        assertTrue(prefs.getBoolean("showed_naw_dialog", false) && prefs.getBoolean("nearbyAwareness", false));
        sentFrom(38.7033, -9.1784, "LX Factory");

        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        // RTC with an interval of 15 * 60 * 1000 = 900000 ms, that is 15 minutes.
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(15 * 60 * 1000, alarm.interval);
        // fireAlarm runs the alarm's PendingIntent at once; idle lets the started work run before
        // the new fix is expected on the server.
        Shadows.shadowOf(alarms).fireAlarm(alarm);
        Screen.idle();
        sentFrom(38.7069, -9.1459, "Time Out Market");

        Screen.connected(false);
        Shadows.shadowOf(alarms).fireAlarm(alarm());
        Screen.idle();
        assertTrue(prefs.getBoolean("bg-location-pending", false));
        Screen.connected(true);
        // Read with default true, so a key that was removed instead of set to false also satisfies
        // this, while one still true fails it.
        assertFalse(prefs.getBoolean("bg-location-pending", true));
        sentFrom(38.7139, -9.1335, "Castelo de São Jorge");
    }

    @Test
    public void noIsSentAsNotSharingTheQuestionIsAskedOnceAndABootSetsTheAlarmAgain() throws Exception {
        Screen.mainScreen("Twitter");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        assertTrue(prefs.getBoolean("showed_naw_dialog", false));
        // Read with default true, so the key must exist and be false.
        assertFalse(prefs.getBoolean("nearbyAwareness", true));
        Screen.locate(38.7033, -9.1784);
        // A fix is set anyway, and no nearby story may appear for u1.
        Screen.waitFor("Ana to share no position", () -> shared() == null);

        Screen.mainScreen("Twitter");
        // The main screen is opened again, and the latest dialog, still the answered one, must not
        // be showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // alarm() must not be null here, so the alarm exists even after a no; it is cancelled so
        // that only the boot broadcast can bring it back.
        alarms.cancel(alarm().operation);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.idle();
        assertNotNull(alarm());
        assertEquals(15 * 60 * 1000, alarm().interval);
    }
}
