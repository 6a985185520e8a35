/*
 * Drives the main screen under Robolectric with the device's location providers switched off or
 * fed fixes, and checks where the app measures the faces' distances from. Each test first prepares
 * shared state, such as a fix saved through LocationService or both providers disabled, and only
 * then opens the main screen, because the choices the app offers depend on that state when the
 * screen starts. The helpers build that state, wait for the faces fragment and read the dialog's
 * list items. The tests then follow the chosen option through to the distances shown and the
 * location saved.
 */
package com.obvelin.facesin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.obvelin.facesin.backend.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The location, from the device's fixes, entered by hand or the last one saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LocationTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The device's location is off: neither GPS nor the network gives fixes. */
    private static void locationOff() {
        // Both providers are switched off because the shadow keeps an enabled flag per provider;
        // turning off GPS alone would leave the network provider enabled.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** A fix that an earlier run of the app saved. */
    private static void saved(double lat, double lon) {
        // The provider name only labels the fix; saving it is what lets the next start offer "Use
        // the last known location", as the dialogs at 81 and 103 differ in that item.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        LocationService.saveLastLocation(fix);
    }

    /** The main screen once its faces screen is in. */
    private static FragmentActivity faces() throws Exception {
        final FragmentActivity main = (FragmentActivity) Screen.mainScreen("Twitter");
        // A fragment found in main_content means the faces screen has been attached; waitFor polls
        // until then.
        Screen.waitFor("the faces screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) != null);
        return main;
    }

    private static String options(AlertDialog dialog) {
        List<Object> items = new ArrayList<>();
        // Items are read from the adapter, not from child views, so every item counts even if it
        // is not laid out; List.toString gives the "[a, b, c]" form the tests compare.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) items.add(dialog.getListView().getAdapter().getItem(i));
        return items.toString();
    }

    @Test
    public void aPlaceTypedByHandBecomesTheLocationTheFacesAreMeasuredFrom() throws Exception {
        // The fix is saved before the screen starts so that the dialog includes the third option;
        // a saved fix alone is not used once a place is typed, as the distances at 93 show.
        saved(38.7107, -9.1424);
        locationOff();
        final FragmentActivity main = faces();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Enable location, Enter a location by hand, Use the last known location]", options(dialog));
        // Item 1 of the listed options is "Enter a location by hand".
        Shadows.shadowOf(dialog).clickOnItem(1);

        FragmentActivity insert = (FragmentActivity) Screen.open(main);
        ((EditText) insert.findViewById(R.id.insertLocationSearch)).setText("Porto");
        final ListView addresses = (ListView) insert.findViewById(R.id.insertLocationResults);
        // The query returns two matches; waitFor blocks until both rows are in the list.
        Screen.waitFor("the addresses found", () -> addresses.getChildCount() == 2);
        assertEquals("Porto, Portugal\nPorto Alegre, Brazil\n", Screen.text(addresses));
        // Picking the first row makes that address the location; 95 checks that its coordinates
        // were saved.
        addresses.getChildAt(0).performClick();
        Screen.back(insert, main);

        Screen.waitFor("the faces around", () -> Screen.text(main).contains("Eva Rocha"));
        // 270 km is measured from the chosen address, not from the fix saved at 77, which would
        // give short distances like those at 115.
        assertTrue(Screen.text(main), Screen.text(main).contains("Carla Mendes\nPhotographer\n270 km\n"));
        LatLng location = LocationService.getLastSavedLocation();
        // Concatenating the two doubles gives their default string forms, so the saved point must
        // match these exact values.
        assertEquals("41.1579,-8.6291", location.latitude + "," + location.longitude);
    }

    @Test
    public void withoutLocationTheLastKnownFixIsOfferedOnceOneIsSavedAndCancelLeaves() throws Exception {
        // No fix is saved yet, so the dialog lacks "Use the last known location".
        locationOff();
        FragmentActivity main = faces();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Enable location, Enter a location by hand]", options(dialog));
        // Cancel ends the main screen; idle lets the queued dismissal run before isFinishing is
        // checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        assertTrue(main.isFinishing());

        // Saving a fix and starting the screen again now adds the third option, which item 2
        // selects.
        saved(38.7139, -9.1335);
        main = faces();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(dialog).clickOnItem(2);
        // Choosing the last known location recreates the activity, so the text is read from the
        // new instance and not from main.
        final FragmentActivity shown = (FragmentActivity) Screen.recreated(main);
        Screen.waitFor("the faces around", () -> Screen.text(shown).contains("Eva Rocha"));
        // (?s) lets . cross line breaks, so the pattern checks three rows in order with distances
        // of 10 m, 800 m and 1 km measured from the fix saved at 108.
        assertTrue(Screen.text(shown), Screen.text(shown).matches(
                "(?s).*Carla Mendes\nPhotographer\n10 m\n.*Bruno Costa\nBarista\n800 m\n.*Eva Rocha\nStudent\n1 km\n.*"));
    }

    @Test
    public void theServiceSavesAndBroadcastsEachFixAndTellsWhenNoneComes() throws Exception {
        // Collects one "action latitude" entry per broadcast, in the order they arrive.
        final List<String> heard = new ArrayList<>();
        IntentFilter actions = new IntentFilter(LocationService.ACTION_LOCATION_CHANGED);
        actions.addAction(LocationService.ACTION_LOCATION_DELAY);
        // The receiver is registered before the screen starts, so the first broadcast is heard
        // too.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The static currentLocation is read at delivery time, so each entry pairs the
                // action with the fix held when it was sent.
                Location now = LocationService.currentLocation;
                // The greedy ".*\\." strips everything up to the last dot, leaving only the final
                // segment of the action name.
                heard.add(intent.getAction().replaceFirst(".*\\.", "") + " " + (now == null ? null : now.getLatitude()));
            }
        }, actions);
        final FragmentActivity main = faces();
        // Advances the main looper's clock 20 seconds with no fix, long enough for the delay
        // notice and its broadcast.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(Screen.text(main).contains("Acquiring your location is taking longer than usual…"));

        Screen.locate(38.7139, -9.1335);
        Screen.locate(38.7069, -9.1459);
        // A changed broadcast with no fix comes first, then the delay one, then one changed
        // broadcast per locate carrying its latitude.
        assertEquals("[changed null, delay null, changed 38.7139, changed 38.7069]", heard.toString());
        // A delta of 0 demands an exact match with the second fix, so each fix replaces the saved
        // one.
        assertEquals(-9.1459, LocationService.getLastSavedLocation().longitude, 0);
    }
}
