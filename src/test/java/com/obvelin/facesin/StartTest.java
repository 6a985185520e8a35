/*
 * Checks where the launcher activity leads. With no network logged in, it shows the welcome
 * screen. After a login there, it opens the main activity with the people nearby, the user's name
 * in the drawer header and an open count of one. A third test starts the main activity with the
 * stories extra and expects the stories fragment and title. launcher() is package-visible so other
 * tests can reuse it.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.obvelin.facesin.storyline.StoriesFragment;
import com.obvelin.facesin.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher's start, with and without a network logged in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /**
     * Resolves the launch intent through the package manager, as a home-screen tap would, then
     * launches it and follows any activity it starts.
     */
    static Activity launcher() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Screen.follow(Screen.launch(intent));
    }

    @Test
    public void withoutLoginTheWelcomeScreenComesUp() throws Exception {
        Activity screen = launcher();
        assertTrue(screen instanceof WelcomeActivity);
        assertTrue(Screen.text(screen).contains("Twitter"));
    }

    @Test
    public void loggedInTheMainScreenShowsTheFacesAround() throws Exception {
        Activity welcome = launcher();
        Screen.logIn(welcome, "Twitter");
        welcome.findViewById(R.id.next).performClick();
        final Activity main = Screen.follow(welcome);
        assertTrue(main instanceof FacesInActivity);
        // The location is set only once the main activity is up; the wait below needs the people
        // nearby loaded for that position.
        Screen.locate(38.7107, -9.1424);

        Screen.waitFor("the faces around", () -> Screen.text(main).contains("Bruno Costa"));
        assertEquals("Faces", ((ActionBarActivity) main).getSupportActionBar().getTitle());
        assertEquals("Ana Lima", ((TextView) main.findViewById(R.id.profileName)).getText().toString()); // the drawer's header
        // A single start through the launcher is expected to be counted exactly once.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("SP_NUM_OPENS", 0));
    }

    @Test
    public void theMainScreenStartedForStoriesShowsThem() throws Exception {
        // Logging in first makes the second launch land on the main activity rather than the
        // welcome screen, and the extra then selects the stories.
        Screen.mainScreen("Twitter");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacesInActivity.class).putExtra(FacesInActivity.EXTRA_CHOOSE_STORIES, true);
        final ActionBarActivity main = (ActionBarActivity) Screen.launch(intent);
        // The fragment is placed after launch returns, so the test waits for it before reading the
        // title.
        Screen.waitFor("the stories", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof StoriesFragment);
        assertEquals("Stories", main.getSupportActionBar().getTitle());
    }
}
