/*
 * Robolectric tests of the welcome flow, each starting from StartTest.launcher() after setUp has
 * called Screen.prepare(). The tests drive the screen through Screen's helpers and through the
 * views' own click and touch methods. They then check the network count in the title, the text of
 * the list, which buttons are visible and which activity follows. Where a step's effect may appear
 * later, the test calls Screen.waitFor with a description and a condition, or Screen.idle or
 * Screen.display, before it asserts. The h800dp qualifier fixes the screen height that the layouts
 * are measured against.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obvelin.facesin.welcome.WelcomeActivity;
import com.obvelin.facesin.welcome.WelcomeTutorialFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The welcome screens, from the launcher with no network logged in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class WelcomeTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each launcher() call comes after Screen.prepare().
        Screen.prepare();
    }

    /**
     * Reads welcome_title as a plain String, and tests match it by prefix, such as "2 networks
     * activated".
     */
    private static String title(Activity welcome) {
        return ((TextView) welcome.findViewById(R.id.welcome_title)).getText().toString();
    }

    @Test
    public void connectedNetworksAreCountedAndNextOpensTheMainScreen() throws Exception {
        final Activity welcome = StartTest.launcher();
        assertTrue(welcome instanceof WelcomeActivity);
        // With no network logged in, Next is hidden, so the user cannot go on yet.
        assertEquals(View.GONE, welcome.findViewById(R.id.next).getVisibility());

        Screen.logIn(welcome, "Instagram");
        Screen.logIn(welcome, "Meetup");
        // The count is waited for, not asserted at once, because the assertions after it rely on
        // both logins having been counted.
        Screen.waitFor("two networks in the title", () -> title(welcome).startsWith("2 networks activated"));
        Screen.waitFor("both names in the list",
                () -> Screen.text(welcome.findViewById(android.R.id.list)).contains("Ana Lima\nLog out\nAna Lima\nLog out\n"));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.next).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.back).getVisibility());
        // Tapping a logged-in network logs it out, so its entry goes back to "Log in" followed by
        // the network name.
        Screen.tapNetwork(welcome, "Meetup");
        assertTrue(Screen.text(welcome.findViewById(android.R.id.list)).contains("Log in\nMeetup\n"));

        welcome.findViewById(R.id.next).performClick();
        assertTrue(Screen.follow(welcome) instanceof FacesInActivity);
        // Going on through Next also stores EXTRA_WELCOME as true in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(welcome).getBoolean("EXTRA_WELCOME", false));
    }

    @Test
    public void aNetworkLoggedInAgainIsCountedOnce() throws Exception {
        final Activity welcome = StartTest.launcher();
        Screen.logIn(welcome, "Twitter");
        Screen.waitFor("one network in the title", () -> title(welcome).startsWith("1 network activated"));
        // Logging Twitter out and in again must not raise the count, so the full title is compared
        // exactly and still reads 1.
        Screen.tapNetwork(welcome, "Twitter");
        Screen.logIn(welcome, "Twitter");
        assertEquals("1 network activated. Add more networks to see more faces.", title(welcome));
    }

    @Test
    public void fourNetworksGoOnToTheMainScreenByThemselves() throws Exception {
        Activity welcome = StartTest.launcher();
        for (String network : new String[]{"Foursquare", "Twitter", "LinkedIn"}) Screen.logIn(welcome, network);
        Screen.waitFor("three networks in the title", () -> title(welcome).startsWith("3 networks activated"));
        // Three networks are not enough for the screen to close by itself; the fourth login below
        // makes it finish without Next.
        assertFalse(welcome.isFinishing());
        Screen.logIn(welcome, "Instagram");
        Screen.waitFor("the welcome screen to go on", welcome::isFinishing);
        assertTrue(Screen.follow(welcome) instanceof FacesInActivity);
    }

    @Test
    public void theLearnMoreCardOpensAndCloses() throws Exception {
        Activity welcome = StartTest.launcher();
        TextView learnMore = (TextView) welcome.findViewById(R.id.learnMoreConnect);
        Spanned text = (Spanned) learnMore.getText();
        // Takes the first clickable span in the text, which the next line checks covers exactly
        // "learn more".
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("learn more", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        View card = welcome.findViewById(R.id.welcomeConnectLearnMore);
        assertEquals(View.GONE, card.getVisibility());
        // The span's onClick is called directly, so no touch is needed to open the card.
        link.onClick(learnMore);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card's "got it" layout hides the card again.
        welcome.findViewById(R.id.infoCardStoryGotItLayout).performClick();
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void backTurnsToTheTutorialWhoseLoginButtonReturns() throws Exception {
        FragmentActivity welcome = (FragmentActivity) StartTest.launcher();
        // Back swaps the fragment in fragment_container for the tutorial, which shows after the
        // main looper is idled.
        welcome.findViewById(R.id.back).performClick();
        Screen.idle();
        assertTrue(welcome.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WelcomeTutorialFragment);

        ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPagerTutorial);
        View indicator = welcome.findViewById(R.id.indicator);
        for (int page = 1; page <= 4; page++) { // a tap on the indicator's right side turns a page, up to the last
            // width - 1 is the rightmost pixel inside the indicator. The last page is 3, so after
            // the earlier taps the fourth one finds the pager already at the end and leaves it
            // there.
            tap(indicator, indicator.getWidth() - 1);
            Screen.display(welcome, 1000);
        }
        assertEquals(3, pager.getCurrentItem());
        String shown = "";
        // The pager also keeps neighbouring pages as children, so only the page with alpha 1 and
        // scale 1 is taken as the one on screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getAlpha() == 1 && page.getScaleX() == 1) shown += Screen.text(page);
        }
        assertEquals("Check in\nTell your friends where you are, on all your networks at once.\n", shown);

        // The tutorial's login button leads back to the network list, where Twitter shows "Log in"
        // again.
        welcome.findViewById(R.id.tutorialLogin).performClick();
        Screen.idle();
        assertTrue(Screen.text(welcome).contains("Log in\nTwitter\n"));
    }

    /**
     * Sends a down and an up at the same instant, at height 1 and with meta state 0, then idles so
     * that listeners run before the caller asserts.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        Screen.idle();
    }
}
