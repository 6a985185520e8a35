/*
 * Logs in to each of six networks from the welcome and My Networks screens, and checks where each
 * login's token is stored, what the API client then keeps about the user, and what the rows show.
 * NETWORKS ties a row title to the file holding its token and to the token expected, and
 * storedToken reads that file, or the Facebook SDK's current token, so the assertions check
 * storage and not only the interface. The other helpers read JSON kept in default shared
 * preferences, a list row's text and sent analytics hits. The tests cover a full login and logout
 * pass, a refused or broken web login, a login that outlives the app's process, and a Facebook
 * login with no connectivity.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.obvelin.facesin.gcm.GcmRegister;
import com.obvelin.facesin.domain.FacesPerson;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.social.TwitterSession;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Logging in and out of each network through its own flow, and what a login leads to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class LoginTest {

    /** Each network's row, the file where its token is kept (Facebook: the SDK's cache), and the seed user's token. */
    private static final String[][] NETWORKS = {{"Meetup", "mutoken", "mu-ana"}, {"Instagram", "igtoken", "ig-ana"},
            {"LinkedIn", "litoken_new", "li-ana"}, {"Twitter", "twauth", "tw-ana"}, {"Foursquare", "fstoken", "fs-ana"},
            {"Facebook", null, "fb-ana"}};

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    private static String storedToken(String[] network) throws Exception {
        // A null file name marks Facebook, whose token comes from the SDK's current AccessToken;
        // null means logged out.
        if (network[1] == null) return AccessToken.getCurrentAccessToken() == null ? null : AccessToken.getCurrentAccessToken().getToken();
        File file = RuntimeEnvironment.getApplication().getFileStreamPath(network[1]);
        // No file means no token, which is how a logout shows at 264.
        if (!file.exists()) return null;
        // Every other network's file holds the token as plain UTF-8 text.
        if (!"twauth".equals(network[1])) return FileUtils.readFileToString(file, "UTF-8");
        // The Twitter file holds a serialized TwitterAuth object, so it is read back with Java
        // serialization and its token field is returned.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return ((TwitterSession.TwitterAuth) in.readObject()).token;
        }
    }

    /** What the API client stored under the key. */
    private static <T> T stored(String key, Class<T> type) {
        // The key is suffixed with the app version, so only values stored under the current
        // version are found; a missing key gives null, and Gson returns null for null JSON.
        String json = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getString(key + GcmRegister.getAppVersion(App.CONTEXT), null);
        return new Gson().fromJson(json, type);
    }

    private static boolean meHasTheFaceOf(String sn) {
        Person me = stored("me-person-json", Person.class);
        FacesPerson faces = stored("me-facesperson-json", FacesPerson.class);
        // True only when both records are stored and the network's face photo equals the me
        // person's photo.
        return me != null && faces != null && faces.snFaces.containsKey(sn) && faces.snFaces.get(sn).photo.equals(me.photo);
    }

    private static String row(Activity screen, String network) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        int row = 0;
        while (!network.equals(list.getAdapter().getItem(row))) row++;
        // ListView children exist only for visible rows, so the adapter position is offset by the
        // first visible one; for example, position 3 with first visible 1 is child 2.
        return Screen.text(list.getChildAt(row - list.getFirstVisiblePosition()));
    }

    @Test
    public void eachNetworkLogsInThroughItsOwnFlowAndOut() throws Exception {
        Activity welcome = StartTest.launcher();
        // The first network logs in from the welcome screen, so the loop at 248 skips it.
        Screen.logIn(welcome, NETWORKS[0][0]);
        welcome.findViewById(R.id.next).performClick();
        Activity main = Screen.follow(welcome);
        final ImageView header = (ImageView) main.findViewById(R.id.profilePic);
        Screen.waitFor("the header's picture", () -> header.getDrawable() instanceof RoundedBitmapDrawable);
        // The first rounded drawable is kept so that 258 can require a new drawable object after
        // the other logins.
        final Drawable shown = header.getDrawable();
        final Activity screen = Screen.launch(new Intent(main, MyNetworksActivity.class)); // as the main menu does

        for (final String[] network : NETWORKS) {
            if (network != NETWORKS[0]) Screen.logIn(screen, network[0]);
            // The token reaches storage before the row is checked, and the row must then show the
            // user's name with "Log out".
            assertEquals(network[2], storedToken(network));
            Screen.waitFor(network[0] + "'s user name", () -> row(screen, network[0]).equals("Ana Lima\nLog out\n"));
        }
        Screen.waitFor("the me person with the Facebook face", () -> meHasTheFaceOf("facebook")); // the first in the networks' order
        FacesPerson faces = stored("me-facesperson-json", FacesPerson.class);
        // Locale.US keeps the lowercasing independent of the device locale, so keys such as
        // "linkedin" match.
        for (String[] network : NETWORKS) assertTrue(faces.snFaces.containsKey(network[0].toLowerCase(Locale.US)));
        assertEquals("Ana Lima", stored("me-person-json", Person.class).cn);
        assertEquals("u1", PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getString("me-person-id", null));
        // != compares identity: the header must have replaced its drawable, not merely kept a
        // rounded one.
        Screen.waitFor("the header shown anew", () -> header.getDrawable() != shown && header.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals("Ana Lima", ((TextView) main.findViewById(R.id.profileName)).getText().toString());
        // Analytics must have sent a social hit with network "twitter" and action "login".
        assertTrue(socialHit("twitter", "login"));

        for (String[] network : NETWORKS) {
            // Tapping a logged-in row logs it out; the token must be gone, the request object must
            // report logged out, and the row must offer "Log in".
            Screen.tapNetwork(screen, network[0]);
            assertNull(storedToken(network));
            assertFalse(SocialRequestFactory.get(null, network[0]).isLoggedIn(App.CONTEXT));
            assertEquals("Log in\n" + network[0] + "\n", row(screen, network[0]));
        }
    }

    private static boolean socialHit(String network, String action) {
        for (Map<String, String> hit : GoogleAnalytics.getInstance(App.CONTEXT)
                .newTracker(App.CONTEXT.getString(R.string.ga_trackingId)).getSentHits()) {
            // &sn and &sa are the social network and social action fields of an analytics hit.
            if (network.equals(hit.get("&sn")) && action.equals(hit.get("&sa"))) return true;
        }
        return false;
    }

    @Test
    public void aRefusedWebLoginLeavesTheNetworkLoggedOut() throws Exception {
        Activity welcome = StartTest.launcher();
        Screen.tapNetwork(welcome, "LinkedIn");
        Activity login = Screen.webLogin(welcome, "deny");
        // Denying ends the web login screen with RESULT_CANCELED and a toast, and leaves no token
        // and no Next button.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(login).getResultCode());
        assertEquals("Something went wrong with the login.", ShadowToast.getTextOfLatestToast());
        assertNull(storedToken(NETWORKS[2]));
        assertEquals("Log in\nLinkedIn\n", row(welcome, "LinkedIn"));
        assertEquals(View.GONE, welcome.findViewById(R.id.next).getVisibility());

        // allowed, but the token cannot be fetched, its host now unreachable: the login screen closes with the problem
        ShadowToast.reset();
        Screen.tapNetwork(welcome, "LinkedIn");
        // The callback runs after "allow" and stops StandIn before the token is fetched, so the
        // fetch fails even though the user agreed.
        login = Screen.webLogin(welcome, "allow", () -> {
            StandIn.stop();
            return null;
        });
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(login).getResultCode());
        assertEquals("Something went wrong with the login.", ShadowToast.getTextOfLatestToast());
        assertEquals("Log in\nLinkedIn\n", row(welcome, "LinkedIn"));
    }

    @Test
    public void aLoginFinishedAfterTheSystemEndedTheAppsProcessIsKept() throws Exception {
        Activity welcome = StartTest.launcher();
        Screen.tapNetwork(welcome, "Twitter");
        // The process is replaced while the login page is open; the token still being stored
        // afterwards shows the login state survives on disk.
        Screen.webLogin(welcome, "allow", () -> { // the system ends the app's process while the user reads the page
            Screen.newProcess();
            return null;
        });
        assertEquals("tw-ana", storedToken(NETWORKS[3]));
    }

    @Test
    public void aFacebookLoginWithoutNetworkShowsTheProblem() throws Exception {
        Activity screen = StartTest.launcher();
        // The default selector is JVM-wide, so it is kept here and restored in finally; otherwise
        // later tests would stay offline.
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // the device is offline: nothing can be reached
            @Override
            public List<Proxy> select(URI uri) {
                // Sends every URI through a proxy at a loopback address, so no request reaches its
                // host.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Screen.tapNetwork(screen, "Facebook");
            // Waits until the failed login raises an alert dialog; the dialog is then checked
            // after the selector is restored.
            Screen.waitFor("the login problem", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            ProxySelector.setDefault(network);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Login problem", Shadows.shadowOf(dialog).getTitle().toString());
        // No AccessToken is set when the login fails, and the row still offers "Log in".
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("Log in\nFacebook\n", row(screen, "Facebook"));
    }
}
