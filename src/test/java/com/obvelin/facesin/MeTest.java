/*
 * Opens the Me screen from the main screen's drawer header and checks its rows, its network icons,
 * its friends list, nearby awareness with its place map, the privacy list and its menu. me() and
 * loaded() are shared with other tests: they drain the started-activity queue, tap the header,
 * open the screen, and wait until the loading view is gone and the rows are in. popup() picks an
 * overflow item by title and runs its click listener. Each step changes server or preference state
 * that the following steps rely on, so the order in the long test matters.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.checkin.CheckinPlacesActivity;
import com.obvelin.facesin.gcm.GcmRegister;
import com.obvelin.facesin.settings.SettingsActivity;
import com.obvelin.facesin.social.SocialRequestFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Me screen (networks, friends using the app, own cards, nearby awareness, privacy). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MeTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The Me screen from the drawer's header, once its rows are in. */
    static Activity me(final Activity main) throws Exception {
        // the header's picture opens Me once the header shows the me person
        Screen.waitFor("the me person in the header", () -> "Ana Lima".equals(((TextView) main.findViewById(R.id.profileName)).getText().toString()));
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.profileLayout).findViewWithTag("4").performClick();
        // Peeks rather than takes, so Screen.open can still pick that intent up.
        Screen.waitFor("the Me screen to start", () -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Activity me = Screen.open(main);
        return loaded(me);
    }

    static Activity loaded(final Activity me) throws Exception {
        Screen.waitFor("the Me screen's rows", () -> me.findViewById(R.id.loadingContent).getVisibility() == View.GONE
                && ((ListView) me.findViewById(R.id.meListView)).getChildCount() > 2);
        return me;
    }

    private static View network(Activity me, String sn) {
        // Rows are tagged with the network title; null while that row is not in the list, which is
        // why 526 and 528 test for null.
        return me.findViewById(R.id.meListView).findViewWithTag(sn);
    }

    private static void popup(Activity me, String item) {
        me.findViewById(R.id.nawOverflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener directly for each item whose title matches; if no title matches,
        // nothing is clicked.
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (item.equals(popup.getMenu().getItem(i).getTitle().toString()))
                Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        // Lets work queued by the item run before the caller goes on.
        Screen.idle();
    }

    @Test
    public void withNoLocationTheCardsGiveNoDistanceAndWithNoNetworkMeKeepsOnlyNameAndNetworks() throws Exception {
        // No fix is fed here, so the card line goes straight from its age to its title with no
        // distance.
        final Activity me = me(Screen.mainScreen("Twitter"));
        String rows = Screen.text(me.findViewById(R.id.meListView));
        assertTrue(rows, rows.contains("Invite friends\nAna Lima\n3 days ago\nDesign day\n"));
        // nearby awareness off: privacy is not offered
        me.findViewById(R.id.nawOverflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // With nearby awareness off, the only item offered is starting it.
        assertEquals(1, popup.getMenu().size());
        assertEquals("Start nearby awareness", popup.getMenu().getItem(0).getTitle().toString());
        popup.dismiss();

        // Twitter is the only network logged in, so logging it out leaves just the name row.
        network(me, "Twitter").performClick();
        Screen.waitFor("the rows of no network", () -> ((ListView) me.findViewById(R.id.meListView)).getChildCount() == 2);
        assertEquals("Ana Lima\n", Screen.text(me.findViewById(R.id.meListView)));
        assertFalse(network(me, "Twitter").isActivated());
    }

    @Test
    public void theDrawerHeaderOpensMeWithItsNetworksFriendsNearbyAwarenessAndPrivacy() throws Exception {
        Activity main = Screen.mainScreen("Twitter");
        // A fix is fed before Me opens, so the cards carry a place line.
        Screen.locate(38.7107, -9.1424);
        final Activity me = me(main);
        // The loader count is taken once the rows are loaded; 532 requires that rebinding the
        // cards adds no loader.
        final long loaders = StoriesTest.photoLoaders();
        assertEquals("Ana Lima", ((Toolbar) me.findViewById(R.id.toolbar)).getTitle());
        String rows = Screen.text(me.findViewById(R.id.meListView));
        assertTrue(rows, rows.startsWith("Ana Lima\n1 friend using FacesIn\nInvite friends\n") && rows.contains("Design day\nLX Factory\n"));

        // the network icons log LinkedIn in and Twitter out
        assertTrue(network(me, "Twitter").isActivated());
        assertFalse(network(me, "LinkedIn").isActivated());
        network(me, "LinkedIn").performClick();
        Screen.webLogin(me);
        // Waits for the browser login to finish and the row to be bound again with the icon
        // activated.
        Screen.waitFor("LinkedIn's icon on", () -> network(me, "LinkedIn") != null && network(me, "LinkedIn").isActivated());
        network(me, "Twitter").performClick();
        Screen.waitFor("Twitter's icon off", () -> network(me, "Twitter") != null && !network(me, "Twitter").isActivated());
        assertTrue(SocialRequestFactory.get(me, "linkedin").isLoggedIn());
        assertFalse(SocialRequestFactory.get(me, "twitter").isLoggedIn());

        assertEquals("the cards bound anew take the same image loader", loaders, StoriesTest.photoLoaders());

        // friends using the app, now the LinkedIn ones: their storylines
        loaded(me).findViewById(R.id.meFriendsNumFriends).performClick();
        final Activity friends = Screen.open(me);
        // After LinkedIn logs in and Twitter logs out, the friends count reads one.
        assertEquals("1 friend using FacesIn", ((Toolbar) friends.findViewById(R.id.toolbar)).getSubtitle());
        final ListView list = (ListView) friends.findViewById(R.id.list);
        Screen.waitFor("the friends", () -> list.getChildCount() == 1);
        assertEquals("Bruno Costa\n", Screen.text(list));
        list.getChildAt(0).performClick();
        Activity story = PersonStoriesTest.loaded(Screen.open(friends));
        assertEquals("Bruno Costa", ((Toolbar) story.findViewById(R.id.toolbar)).getTitle());
        Screen.back(story, friends);
        Screen.back(friends, me);

        // nearby awareness on: the bar shows where the server places me, and opens it on the map
        final TextView bar = (TextView) me.findViewById(R.id.tvCurrentLocation);
        assertEquals("Start nearby awareness", bar.getText().toString());
        me.findViewById(R.id.currentLocation).performClick();
        // Starting nearby awareness makes the server name a place, which the bar then shows as
        // "Near ...".
        Screen.waitFor("the nearby place", () -> bar.getText().toString().startsWith("Near Café A Brasileira, "));
        bar.performClick();
        Activity place = Screen.open(me);
        assertTrue(((Toolbar) place.findViewById(R.id.toolbar)).getSubtitle().toString().startsWith("Café A Brasileira, "));
        final ViewGroup markers = (ViewGroup) place.findViewById(R.id.map);
        // The place map shows two markers, and their text is checked next.
        Screen.waitFor("the markers", () -> markers.getChildCount() == 2);
        assertEquals("Ana Lima\nCafé A Brasileira\nAna Lima\n", Screen.text(markers));
        Screen.back(place, me);

        // privacy: Bruno may no longer see when Ana is nearby
        popup(me, "Privacy control");
        Activity acl = Screen.open(me);
        final ListView people = (ListView) acl.findViewById(android.R.id.list);
        Screen.waitFor("the people", () -> people.getChildCount() == 1);
        assertEquals("Bruno Costa\nCan see when you are nearby\n", Screen.text(people));
        // Tapping the one person toggles that permission, which makes the Done button appear.
        people.getChildAt(0).performClick();
        Screen.idle();
        assertEquals(View.VISIBLE, acl.findViewById(R.id.done).getVisibility());
        acl.findViewById(R.id.done).performClick();
        Screen.back(acl, me);
        // Polls the server's blacklist through a client with the device's registration id; list
        // equality requires exactly ["u2"] in order.
        Screen.waitFor("the blacklist on the server", () -> Arrays.asList(
                new FacesInHttpClient(GcmRegister.getInstance(me).getRegId()).getBlackList()).equals(Arrays.asList("u2")));

        popup(me, "Stop nearby awareness");
        Screen.waitFor("nearby awareness off", () -> "Start nearby awareness".equals(bar.getText().toString()));
        // The default of true makes the assertion pass only if false was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(me).getBoolean("nearbyAwareness", true));

        // the menu: check in, settings
        int[] items = {R.id.action_checkin, R.id.action_settings};
        Class<?>[] screens = {CheckinPlacesActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            Screen.menu(me, items[i]);
            assertEquals(screens[i].getName(), Shadows.shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
