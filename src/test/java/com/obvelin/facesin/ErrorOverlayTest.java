/*
 * Drives the main screen through its two failure overlays: a card asking to log in again when a
 * network's token is refused, and a retry panel when the server can't be reached. Each test first
 * writes tokens into the app's private files, launches the screen and gives it a fix. It then taps
 * through the overlay and checks both the text shown and the token files left behind. StandIn is
 * stopped only inside try blocks whose finally restarts it, so the retry tap afterwards, and every
 * later test, reach the server again.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.view.View;

import com.obvelin.facesin.faces.NewFacesFragment;
import com.obvelin.facesin.places.PlacesFragment;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The screens' error overlay: the session-expired card of a 401, the retry panel of other failures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ErrorOverlayTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The device keeps the token of an earlier login on the network, in the file where the app keeps it. */
    private static void token(String file, String token) throws Exception {
        // getFileStreamPath resolves the name inside the app's private files directory, so the
        // screen reads this token as one saved by an earlier login.
        FileUtils.writeStringToFile(RuntimeEnvironment.getApplication().getFileStreamPath(file), token, "UTF-8");
    }

    /**
     * Returns null rather than an empty string when the file is gone, so tests can tell a deleted
     * token from one that was rewritten.
     */
    private static String stored(String file) throws Exception {
        File f = RuntimeEnvironment.getApplication().getFileStreamPath(file);
        return f.exists() ? FileUtils.readFileToString(f, "UTF-8") : null;
    }

    private static boolean shown(Activity main, int id) {
        View v = main.findViewById(id);
        // isShown is false if the view or any of its ancestors is hidden, and a missing view
        // counts as not shown, so an overlay that was never inflated needs no special case.
        return v != null && v.isShown();
    }

    private static String card(String sn) {
        // Expected text of the card, one line per text view with each line ending in a newline;
        // for "instagram" the first line reads "Log in to instagram required".
        return "Log in to " + sn + " required\nYour " + sn + " session has expired. Log in to " + sn
                + " again to keep seeing your friends there.\nLog out\nLog in\n";
    }

    /** The launcher's screen, logged in with the tokens the device holds, once it has a fix. */
    private static Activity main() throws Exception {
        Activity main = StartTest.launcher();
        // Guards the cast in row, which treats the activity as a FacesInActivity to reach its
        // fragment manager.
        assertTrue(main instanceof FacesInActivity);
        // Only after a fix does the screen load faces, and that load is what meets the refused
        // tokens or the unreachable server.
        Screen.locate(38.7107, -9.1424);
        return main;
    }

    private static void tap(Activity main, int id) {
        main.findViewById(id).performClick();
        // Lets the work the click posted run before the caller asserts on its result.
        Screen.idle();
    }

    /** The drawer's row of that tag is tapped, and its screen comes up. */
    private static void row(final Activity main, String tag, final Class<?> screen) throws Exception {
        // The drawer rows are found by tag, so "0" and "1" pick rows by the tag they carry, not by
        // their position.
        main.findViewById(R.id.profileLayout).findViewWithTag(tag).performClick();
        // Polls until the fragment in main_content is of the wanted class, because the fragment
        // swap is not immediate.
        Screen.waitFor(screen.getSimpleName(), () -> screen.isInstance(((FacesInActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content)));
    }

    @Test
    public void aRevokedTokenAsksToLogInAgainAndAnUnreachableServerToRetry() throws Exception {
        token("fstoken", "fs-revoked"); // tokens the networks no longer honour
        token("igtoken", "ig-revoked");
        // This token is left valid, so once both revoked networks are dealt with the faces can
        // load.
        token("mutoken", "mu-ana");
        final Activity main = main();
        Screen.waitFor("the session-expired card", () -> shown(main, R.id.expiredCard));
        // Foursquare's card comes first; the instagram card appears only after this one is
        // resolved.
        assertEquals(card("foursquare"), Screen.text(main.findViewById(R.id.expiredCard)));

        tap(main, R.id.expiredLogout);
        // Logging out removes the network's token file, and the overlay then moves on to the next
        // refused network.
        assertNull(stored("fstoken"));
        Screen.waitFor("the next card", () -> shown(main, R.id.expiredCard));
        assertEquals(card("instagram"), Screen.text(main.findViewById(R.id.expiredCard)));

        tap(main, R.id.expiredLogin);
        Screen.webLogin(main);
        Screen.waitFor("the faces", () -> Screen.text(main).contains("Bruno Costa"));
        assertFalse(shown(main, R.id.expiredCard));
        // The web login replaced the revoked instagram token with a fresh one.
        assertEquals("ig-ana", stored("igtoken"));

        StandIn.stop();
        try {
            // Moving away and back makes the faces screen fetch again, now with StandIn stopped,
            // so the retry panel appears without restarting the activity.
            row(main, "1", PlacesFragment.class); // to Places and back to Faces, which loads anew
            row(main, "0", NewFacesFragment.class);
            Screen.waitFor("the retry panel", () -> shown(main, R.id.errorNetworkLayout));
            assertEquals("Unable to reach the server\nRetry\n", Screen.text(main.findViewById(R.id.errorNetworkLayout)));
            // The panel replaces the grid rather than covering stale faces.
            assertFalse(shown(main, R.id.faces_gridView));
        } finally {
            StandIn.start();
        }
        // With StandIn running again, Retry reloads the faces and the panel goes away.
        tap(main, R.id.errorNetworkRetry);
        Screen.waitFor("the faces", () -> Screen.text(main).contains("Bruno Costa"));
        assertFalse(shown(main, R.id.errorNetworkLayout));
    }

    @Test
    public void offlineTheRetryPanelSaysSoACancelledLoginBringsTheCardBackAndTheLastLogOutEndsTheScreen() throws Exception {
        token("fstoken", "fs-revoked");
        // With no connection the panel reads "No internet connection"; with a connection but no
        // server it reads "Unable to reach the server", as in the test above.
        Screen.connected(false);
        StandIn.stop(); // offline, nothing can be reached
        final Activity main;
        try {
            main = main();
            Screen.waitFor("the retry panel", () -> shown(main, R.id.errorNetworkLayout));
            assertEquals("No internet connection\nRetry\n", Screen.text(main.findViewById(R.id.errorNetworkLayout)));
        } finally {
            StandIn.start();
            Screen.connected(true);
        }
        tap(main, R.id.errorNetworkRetry);
        // Once the server is reached, the revoked foursquare token brings up the card.
        Screen.waitFor("the session-expired card", () -> shown(main, R.id.expiredCard));

        tap(main, R.id.expiredLogin);
        Screen.webLogin(main, "deny");
        assertTrue(shown(main, R.id.expiredCard));
        assertEquals(card("foursquare"), Screen.text(main.findViewById(R.id.expiredCard)));
        // A denied login leaves the card up and no foursquare token stored.
        assertNull(stored("fstoken"));

        tap(main, R.id.expiredLogout);
        // This was the only network, so logging out of it leaves nothing to show and the activity
        // finishes.
        assertTrue(main.isFinishing());
    }
}
