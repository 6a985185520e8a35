/*
 * Robolectric tests of the places screen, from the grid of nearby places through search
 * suggestions and a place's detail to the check-in screen, and the empty state shown when nothing
 * is near. The static helper main logs the welcome screen into networks, goes on to the main
 * screen and gives the device a GPS fix; drawer swaps the main content by tapping a drawer row,
 * and places uses it to open the grid and wait until it has cells. main, drawer and menu are
 * package-visible so other tests can reuse them. Every test relies on setUp having made a fresh
 * install first.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obvelin.facesin.checkin.CheckinAtPlaceActivity;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.places.PlaceDetailActivity;
import com.obvelin.facesin.places.PlacesFragment;
import com.obvelin.facesin.showcaseview.ShowcaseView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The places around, their search across networks, and a place's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlacesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that the server data and the app's static fields start from the
        // same seeded state, whatever earlier tests did.
        Screen.prepare();
    }

    /** The main screen at Lisbon's Chiado, logged in on the networks (Facebook and Foursquare if none named). */
    static ActionBarActivity main(String... networks) throws Exception {
        // The welcome activity that both the logins and the Next tap below act on.
        Activity welcome = StartTest.launcher();
        // An empty varargs array falls back to the two default networks, while a caller naming any
        // network gets only those. Each Screen.logIn waits for its login to finish, so the
        // networks are logged in one after another, in order.
        for (String network : networks.length > 0 ? networks : new String[]{"Facebook", "Foursquare"}) Screen.logIn(welcome, network);
        // Next makes the welcome screen finish and start the main screen, so follow below has an
        // activity to launch.
        welcome.findViewById(R.id.next).performClick();
        // follow launches whatever the welcome screen started while it finished, and keeps going
        // until it reaches an activity that is not finishing.
        ActionBarActivity main = (ActionBarActivity) Screen.follow(welcome);
        // The fix comes after the main screen exists, so the app's location listener receives it.
        // The first expected place in the grid sits exactly here, which is why it is listed at 0
        // m.
        Screen.locate(38.7107, -9.1424);
        return main;
    }

    /** The screen the drawer's row (by its tag) puts in the main content. */
    static void drawer(final ActionBarActivity main, String row, final Class<?> screen) throws Exception {
        // Rows are found by their tag, not by position, so the row argument is a tag string such
        // as "1".
        main.findViewById(R.id.profileLayout).findViewWithTag(row).performClick();
        // A fragment transaction is not applied by the click itself, so this polls the
        // main-content container until a fragment of the wanted class is in it.
        Screen.waitFor(screen.getSimpleName(), () -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_content)));
    }

    /**
     * Returns the live toolbar menu, so items added after the screen was created are included.
     */
    static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The device is somewhere else a while later (fixes come a second apart at least). */
    private static void moveTo(double lat, double lon) {
        // A second of looper time passes first, so delayed work due in that second runs before the
        // new fix arrives and the fix is never within a second of the last one.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screen.locate(lat, lon);
    }

    /** The places screen with its grid filled. */
    private static GridView places(ActionBarActivity main) throws Exception {
        // The drawer row tagged "1" is the one that shows PlacesFragment.
        drawer(main, "1", PlacesFragment.class);
        final GridView grid = (GridView) main.findViewById(R.id.gridview);
        // The grid is filled from background work, so the helper only returns once the grid has at
        // least one child.
        Screen.waitFor("the places around", () -> grid.getChildCount() > 0);
        return grid;
    }

    @Test
    public void thePlacesAroundComeNearestFirstAndASearchAsksEachNetwork() throws Exception {
        // Logs in on both default networks, so a search later returns one suggestion per network.
        ActionBarActivity main = main();
        // Each cell reads as name, category, distance. Distances below 1000 m are printed in whole
        // metres and longer ones in km with one decimal, for example 3.2 km. Lisboa has no
        // category line because Screen.text skips empty TextViews.
        assertEquals("Café A Brasileira\nCafé\n0 m\nTime Out Market\nFood\n520 m\nCastelo de São Jorge\nMonument\n851 m\n"
                + "LX Factory\nArts\n3.2 km\nLisboa\n7.3 km\n", Screen.text(places(main)));
        final ViewGroup window = (ViewGroup) main.getWindow().getDecorView();
        // The first-run tip is added as the decor view's last child, and it may appear later than
        // the grid, so the test polls for it.
        Screen.waitFor("the first-run tip", () -> window.getChildAt(window.getChildCount() - 1) instanceof ShowcaseView);
        // Tapping the tip removes it, so the last child is no longer a ShowcaseView and the flag
        // below is stored.
        window.getChildAt(window.getChildCount() - 1).performClick();
        assertFalse(window.getChildAt(window.getChildCount() - 1) instanceof ShowcaseView);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("places_showcase_e", false));

        MenuItem search = null;
        // The search item is found by its title. If no title matches, search stays null and the
        // next line throws a NullPointerException.
        for (int i = 0; i < menu(main).size(); i++) if ("Search places".contentEquals(menu(main).getItem(i).getTitle())) search = menu(main).getItem(i);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Castelo", false);
        final AutoCompleteTextView box = (AutoCompleteTextView) search.getActionView().findViewById(R.id.search_src_text);
        final ListAdapter rows = box.getAdapter();
        // Two rows are expected: each logged-in network answers the query with one suggestion.
        Screen.waitFor("a suggestion from each network", () -> rows.getCount() == 2);
        int foursquare = -1;
        for (int i = 0; i < 2; i++) {
            View row = rows.getView(i, null, (ViewGroup) box.getParent());
            assertTrue(Screen.text(row).startsWith("Castelo de São Jorge\nLisboa ("));
            // The row's icon shows which network the suggestion comes from. Any row whose icon is
            // not the Foursquare one must carry the Facebook icon.
            int icon = Shadows.shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
            if (icon == R.drawable.place_foursquare) foursquare = i;
            else assertEquals(R.drawable.place_facebook, icon);
        }

        // Calls the listener directly, with the row index as both position and id. The parent and
        // view are passed as null.
        box.getOnItemClickListener().onItemClick(null, null, foursquare, foursquare); // the Foursquare row is tapped
        // open pauses and stops the main screen, then launches the activity it started.
        final Activity detail = Screen.open(main);
        assertTrue(detail instanceof PlaceDetailActivity);
        // The list of people who were at the place loads in the background, so the test waits for
        // a known name to appear.
        Screen.waitFor("the people who were there", () -> Screen.text(detail).contains("Carla Mendes"));
        assertTrue(Screen.text(detail).startsWith("Castelo de São Jorge\n"));
        detail.findViewById(R.id.snIcon).performClick();
        // The network icon starts an activity whose data is the place's page on the network the
        // suggestion came from.
        assertEquals("http://www.ixtaren.com/v/4sq-castelo", Shadows.shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPlaceShowsWhoWasThereItsMapAndDirectionsAndChecksInThere() throws Exception {
        ActionBarActivity main = main();
        // Child 0 is the nearest place, at 0 m.
        places(main).getChildAt(0).performClick();
        final Activity detail = Screen.open(main);
        Screen.waitFor("the people who were there", () -> Screen.text(detail).contains("Bruno Costa"));
        assertTrue(Screen.text(detail).contains("\nCafé A Brasileira\nCafé\n0 m\n"));
        SupportMapFragment map = (SupportMapFragment) ((ActionBarActivity) detail).getSupportFragmentManager().findFragmentById(R.id.map);
        LatLng target = map.getMap().getCameraPosition().target;
        // The map camera is centred on the place. Here that equals the device fix, because the
        // place is 0 m away.
        assertEquals("38.7107,-9.1424", target.latitude + "," + target.longitude);

        detail.findViewById(R.id.snIcon).performClick();
        assertEquals("http://www.facebook.com/fb-brasileira", Shadows.shadowOf(detail).getNextStartedActivity().getDataString());
        menu(detail).performIdentifierAction(R.id.action_get_directions, 0);
        // Directions are started through a chooser, so the actual maps intent is carried in
        // EXTRA_INTENT.
        Intent directions = Shadows.shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // saddr is the device's fix and daddr is the place; both are the same here.
        assertEquals("http://maps.google.com/maps?saddr=38.7107,-9.1424&daddr=38.7107,-9.1424", directions.getDataString());

        menu(detail).performIdentifierAction(R.id.action_checkin, 0);
        Activity checkin = Screen.open(detail);
        assertTrue(checkin instanceof CheckinAtPlaceActivity);
        // The check-in screen receives the whole Place as a Serializable extra under "place".
        assertEquals("fb-brasileira", ((Place) checkin.getIntent().getSerializableExtra("place")).id);
        assertTrue(Screen.text(checkin).contains("Café A Brasileira"));
    }

    @Test
    public void farFromEveryPlaceTheWayToMyNetworksShowsAndAGeonamesPlaceHasNoNetworkLink() throws Exception {
        ActionBarActivity main = main();
        // With no place near these coordinates, the grid stays empty and the empty view is shown
        // instead.
        moveTo(30.0, -30.0); // out at sea
        drawer(main, "1", PlacesFragment.class);
        final View empty = main.findViewById(R.id.emptyPlaces);
        Screen.waitFor("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        empty.findViewById(R.id.goToNetworksBtn).performClick();
        // The empty view's button starts MyNetworksActivity from the main screen.
        assertEquals(MyNetworksActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Moves back to the first coordinates before refreshing. The refresh below asks for the
        // places around that fix.
        moveTo(38.7107, -9.1424);
        ((PlacesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).onRefresh(); // pulled down
        final GridView grid = (GridView) main.findViewById(R.id.gridview);
        // Waits for exactly five children, the full list the first test saw.
        Screen.waitFor("the places around", () -> grid.getChildCount() == 5);
        assertEquals(View.GONE, empty.getVisibility());
        // The fifth cell is the farthest place; it comes from geonames only.
        grid.getChildAt(4).performClick(); // Lisboa, on geonames only
        Activity detail = Screen.open(main);
        assertTrue(Screen.text(detail).startsWith("Lisboa\n"));
        while (Shadows.shadowOf(detail).getNextStartedActivity() != null) ; // what the logins started
        detail.findViewById(R.id.snIcon).performClick();
        // A place that only geonames knows has no network page, so tapping the icon starts
        // nothing.
        assertNull(Shadows.shadowOf(detail).getNextStartedActivity());

        // back closes the detail screen, delivers its result and restarts the main screen, so the
        // places fragment is live again.
        Screen.back(detail, main);
        moveTo(30.0, -30.0); // out at sea again, pulled down with the places shown
        ((PlacesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).onRefresh();
        Screen.waitFor("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        // Lets about 100 ms of frames run, so the grid finishes laying out its now-empty adapter
        // before the child count is checked.
        Screen.display(main, 100);
        assertEquals(0, grid.getChildCount());
    }
}
