/*
 * Drives the app from the map screen into its settings, changes three preferences by tapping their
 * rows and dialog choices, goes back, and checks that the map, the profile cards and the recorded
 * API calls each reflect the new values. The private set helper finds a preference row by its
 * title, scrolls to it and clicks it, then picks a choice in the dialog that opens. The map helper
 * reaches the GoogleMap through the map search fragment's child fragment. Screen, MeTest and
 * PushTest supply the launching, text reading and call records shared with other tests.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obvelin.facesin.mapsearch.MapSearchFragment;
import com.obvelin.facesin.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A changed setting is read back by the code that uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** Taps the settings row of that title, then (for a list) the choice of that name in its dialog. */
    private static void set(Activity settings, String title, String choice) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        int row = 0;
        while (!(list.getItemAtPosition(row) instanceof Preference && title.equals(((Preference) list.getItemAtPosition(row)).getTitle().toString()))) row++;
        list.setSelection(row);
        // Laying the window out after setSelection creates a child view for the row. The child
        // index is the adapter position minus the first visible one, so row 7 with row 3 first on
        // screen is child 4.
        Screen.display(settings, 50);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        Screen.idle();
        // A null choice means the row's own click is the whole change, and no dialog is expected.
        if (choice == null) return;
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        int at = 0;
        while (!choice.equals(choices.getItemAtPosition(at).toString())) at++;
        // The choice's position is used as its child index, which holds only while the dialog's
        // list starts at position 0 on screen.
        choices.performItemClick(choices.getChildAt(at), at, at);
        Screen.idle();
    }

    /**
     * Returns null until the map fragment's map exists, which is why the wait below checks it
     * before reading the camera.
     */
    private static GoogleMap map(ActionBarActivity main) {
        Fragment search = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        return ((SupportMapFragment) search.getChildFragmentManager().findFragmentById(R.id.fragment_container)).getMap();
    }

    @Test
    public void settingsChangedFromTheMapAreReadByTheMapTheCardsAndTheApiClient() throws Exception {
        final ActionBarActivity main = (ActionBarActivity) Screen.mainScreen("Twitter");
        Screen.locate(38.7107, -9.1424);
        main.findViewById(R.id.profileLayout).findViewWithTag("2").performClick();
        Screen.waitFor("the map", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MapSearchFragment
                && map(main) != null && map(main).getCameraPosition().target.latitude != 0); // its first marker arranged it
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(main).getMapType());

        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Activity settings = Screen.open(main);
        assertTrue(settings instanceof SettingsActivity);
        set(settings, "Map type", "Satellite");
        set(settings, "Distance units", "Miles");
        set(settings, "Use the development server", null);
        Screen.back(settings, main);

        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(main).getMapType());
        Activity me = MeTest.me(main);
        String card = Screen.text(me.findViewById(R.id.meListView));
        // The card's distance now reads in miles with one decimal, where it read kilometres
        // before.
        assertTrue(card, card.contains("2.0 mi\nAna Lima\n3 days ago\nDesign day\n"));
        // A call to the development host appears only because the last toggle switched the client
        // over.
        assertTrue(PushTest.records().getAsJsonObject("apiCalls").has("devapi.nearbyapp.example"));
    }
}
