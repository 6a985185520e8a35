/*
 * Checks that the main screen's drawer rows and menu items open the right fragment or activity,
 * and that check-in refuses to start until the logged-in person has arrived. main logs in, sets a
 * location and waits until the header shows the user's name. started empties the queue of earlier
 * started activities, runs one tap and returns the first activity started after it, so each
 * assertion sees only the intent its own tap caused.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.obvelin.facesin.checkin.CheckinPlacesActivity;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.events.EventsFragment;
import com.obvelin.facesin.faces.NewFacesFragment;
import com.obvelin.facesin.invite.InviteActivity;
import com.obvelin.facesin.mapsearch.MapSearchFragment;
import com.obvelin.facesin.me.MeActivity;
import com.obvelin.facesin.places.PlacesFragment;
import com.obvelin.facesin.settings.SettingsActivity;
import com.obvelin.facesin.storyline.StoriesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The main screen's drawer (rows, header with the "me" person) and its menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DrawerTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The main screen, logged in, once the "me" person shows in the drawer's header. */
    private static ActionBarActivity main() throws Exception {
        final ActionBarActivity main = (ActionBarActivity) Screen.mainScreen("Twitter");
        Screen.locate(38.7107, -9.1424);
        // The header name shows only once the person fetched after log-in has arrived.
        Screen.waitFor("the me person in the header", () -> "Ana Lima".equals(((TextView) main.findViewById(R.id.profileName)).getText().toString()));
        return main;
    }

    /** The activity the screen starts in answer to the tap (when it starts one). */
    private static Intent started(Activity screen, Runnable tap) throws Exception {
        while (Shadows.shadowOf(screen).getNextStartedActivity() != null) ;
        // The loop above drained earlier starts, so the intent returned below comes from this tap.
        tap.run();
        // peek leaves the intent queued for the get that follows.
        Screen.waitFor("an activity to start", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        return Shadows.shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eachDrawerRowOpensItsScreen() throws Exception {
        final ActionBarActivity main = main();
        final View drawer = main.findViewById(R.id.profileLayout);
        // Each row holds the drawer view's tag, the fragment class that must fill main_content,
        // and the expected action bar title.
        Object[][] rows = {{"1", PlacesFragment.class, "Places"}, {"2", MapSearchFragment.class, "Map"},
                {"5", StoriesFragment.class, "Stories"}, {"8", EventsFragment.class, "Events"}, {"0", NewFacesFragment.class, "Faces"}};
        for (final Object[] row : rows) {
            // The rows are clicked in order on one screen, so each step also checks that the
            // content is replaced, not just first set.
            drawer.findViewWithTag(row[0]).performClick();
            Screen.waitFor(row[2] + " in the main content",
                    () -> ((Class<?>) row[1]).isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_content)));
            assertEquals(row[2], main.getSupportActionBar().getTitle());
        }

        // The row tagged 4 starts an activity instead of swapping fragments, passing the logged-in
        // person as EXTRA_PERSON.
        Intent me = started(main, () -> drawer.findViewWithTag("4").performClick());
        assertEquals(MeActivity.class.getName(), me.getComponent().getClassName());
        assertEquals("Ana Lima", ((Person) me.getSerializableExtra("EXTRA_PERSON")).cn);
        Intent settings = started(main, () -> drawer.findViewById(R.id.settings).performClick());
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Feedback opens the app's store page with a VIEW intent.
        Intent store = started(main, () -> drawer.findViewById(R.id.feedback).performClick());
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.obvelin.facesin", store.getDataString());
        Intent help = started(main, () -> drawer.findViewById(R.id.help).performClick());
        // Help is an e-mail SEND whose recipient comes in EXTRA_EMAIL.
        assertEquals(Intent.ACTION_SEND, help.getAction());
        assertEquals("message/rfc822", help.getType());
        assertArrayEquals(new String[]{"help@nearbyapp.example"}, help.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void settingsMyNetworksAndShareInTheMenuStartWhatTheyName() throws Exception {
        final ActionBarActivity main = main();
        assertEquals(SettingsActivity.class.getName(),
                started(main, () -> Screen.menu(main, R.id.action_settings)).getComponent().getClassName());
        assertEquals(MyNetworksActivity.class.getName(),
                started(main, () -> Screen.menu(main, R.id.action_my_networks)).getComponent().getClassName());
        // My networks is started for a result, and its request code must be NetworksRequest.
        assertEquals(FacesInActivity.NetworksRequest, Shadows.shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertEquals(InviteActivity.class.getName(),
                started(main, () -> Screen.menu(main, R.id.action_share)).getComponent().getClassName());
    }

    @Test
    public void checkInWaitsForTheMePersonThatTheUpdateBringsToTheHeader() throws Exception {
        // offline, the update that follows the log-in waits in the job queue
        Screen.connected(false);
        final Activity main = Screen.mainScreen("Twitter");
        final TextView header = (TextView) main.findViewById(R.id.profileName);
        // Offline, the header stays empty because the person has not arrived yet.
        assertEquals("", header.getText().toString());
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
        // The loop above drained earlier starts, so the null check below tests only this tap.
        Screen.menu(main, R.id.action_checkin);
        assertEquals("Just a moment. We are still processing your login...", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        // Back online, the queued update runs and brings the person to the header.
        Screen.connected(true);
        Screen.waitFor("the me person in the header", () -> "Ana Lima".equals(header.getText().toString()));
        // Once the person is known, the same menu item opens the check-in places screen.
        assertEquals(CheckinPlacesActivity.class.getName(),
                started(main, () -> Screen.menu(main, R.id.action_checkin)).getComponent().getClassName());
    }
}
