/*
 * Covers the faces grid: its sort orders, removing a followed face by swiping its tile, distances
 * in feet, and search suggestions. Each test reaches a logged-in main screen at a fixed spot and
 * waits for four tiles, three faces plus the trailing Add tile. Server state is arranged and
 * checked over plain HTTP as another device of the seed's first user, whose requests carry their
 * own gcmid header. Opening a storyline is checked through the activity's started intents, which
 * are drained first so an older intent can't be mistaken for the one under test.
 */
package com.obvelin.facesin;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The faces around, sorted, unfollowed by a swipe, searched, and each one's storyline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FacesTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /**
     * What another device of Ana (the seed's first user) asks of the FacesIn API, the stand-in
     * server: its answer.
     */
    static JsonObject asAna(String action, String json) throws Exception {
        // Sending the twitter token first makes the server know that device before the real
        // request, so the action runs as that user whatever ran earlier.
        post("update", "{\"sns\":[{\"sn\":\"twitter\",\"token\":\"tw-ana\"}]}");
        return post(action, json);
    }

    private static JsonObject post(String action, String json) throws Exception {
        // The path after the host names the API action, and the body is the action's JSON.
        HttpURLConnection call = (HttpURLConnection) new URL("http://api.nearbyapp.example/" + action).openConnection();
        // The gcmid header identifies the calling device, which is how the server ties these calls
        // to that user and not to the device under test.
        call.setRequestProperty("gcmid", "ana-tablet");
        call.setRequestProperty("Content-Type", "application/json");
        call.setDoOutput(true);
        call.getOutputStream().write(json.getBytes("UTF-8"));
        // The response body is read whole and parsed as a single JSON object, so a non-object
        // answer fails with a Gson exception.
        return new JsonParser().parse(IOUtils.toString(call.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    /** The main screen, logged in, once the "me" person is in and the device is at the castle. */
    static ActionBarActivity atTheCastle() throws Exception {
        final ActionBarActivity main = (ActionBarActivity) Screen.mainScreen("Twitter");
        // Waiting for the profile name means the login has finished before the fix is given.
        Screen.waitFor("the me person", () -> "Ana Lima".equals(((TextView) main.findViewById(R.id.profileName)).getText().toString()));
        Screen.locate(38.7139, -9.1335);
        // The grid may not exist yet while the screen is loading, hence the null check before
        // counting.
        Screen.waitFor("the faces around", () -> main.findViewById(R.id.faces_gridView) != null
                && names((GridView) main.findViewById(R.id.faces_gridView)).size() == 4);
        return main;
    }

    /** The names on the grid's tiles, in their order. */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        // Reads each tile's face_name view, so the Add tile contributes "Add" and tests see it
        // last in every list.
        for (int i = 0; i < grid.getChildCount(); i++) names.add(((TextView) grid.getChildAt(i).findViewById(R.id.face_name)).getText().toString());
        return names;
    }

    /** The finger goes down on the tile and slides it a tile's width to the right. */
    private static void swipe(GridView grid, String name) {
        // The tile is found by its name's position in the grid, so the name must be visible on
        // screen.
        View tile = grid.getChildAt(names(grid).indexOf(name));
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down at the tile's centre, a move one tile width to the right, then up there: each row
        // is an action and its x offset.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, tile.getWidth()}, {MotionEvent.ACTION_UP, tile.getWidth()}};
        // Every event shares the down time, so the grid reads them as one gesture; the last
        // argument 0 means no modifier keys.
        for (int[] move : moves) grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), move[0], x + move[1], y, 0));
        Screen.idle();
    }

    private static Person opened(ActionBarActivity main) {
        // Takes the next started intent, so callers drain older ones first; the person travels in
        // the EXTRA_PERSON extra.
        Intent storyline = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PersonStoriesActivity.class.getName(), storyline.getComponent().getClassName());
        return (Person) storyline.getSerializableExtra("EXTRA_PERSON");
    }

    @Test
    public void theFacesSortByDistanceOrTimeASwipeUnfollowsAndATileOpensTheStoryline() throws Exception {
        // The face swiped later must already be followed, or the swipe would have nothing to undo.
        asAna("person", "{\"id\":\"u3\",\"follow\":true}");
        final ActionBarActivity main = atTheCastle();
        final GridView grid = (GridView) main.findViewById(R.id.faces_gridView);
        // at the castle Carla is 0 m away, Bruno 850 m, Eva somewhere in Lisbon (a 6 km radius)
        assertEquals("[Carla Mendes, Bruno Costa, Eva Rocha, Add]", names(grid).toString());

        Screen.menu(main, R.id.sort);
        // The sort dialog is the latest one shown; tapping byTime re-sorts at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.byTime).performClick();
        Screen.idle();
        assertEquals("[Eva Rocha, Bruno Costa, Carla Mendes, Add]", names(grid).toString());

        swipe(grid, "Carla Mendes");
        // The tile goes while the unfollow request is still in flight, so the server is polled on
        // its own below.
        Screen.waitFor("Carla's tile to go", () -> names(grid).size() == 3);
        assertEquals("[Eva Rocha, Bruno Costa, Add]", names(grid).toString());
        // A person request without a follow field reads back the current flag instead of changing
        // it.
        Screen.waitFor("Ana to stop following Carla", () -> !asAna("person", "{\"id\":\"u3\"}").get("follow").getAsBoolean());

        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
        // After the swipe the order is Eva, Bruno, Add, so position 1 is Bruno.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("Bruno Costa", opened(main).cn);
    }

    @Test
    public void inMilesTheFacesUnderAMileAwayShowTheirFeet() throws Exception {
        // The preference value "1" switches distances to imperial units.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("metric-system", "1").commit();
        GridView grid = (GridView) atTheCastle().findViewById(R.id.faces_gridView);
        List<String> where = new ArrayList<>();
        // Only the first three tiles are faces; the fourth is Add and has no distance.
        for (int i = 0; i < 3; i++) where.add(((TextView) grid.getChildAt(i).findViewById(R.id.where)).getText().toString());
        // All three are under 5280 ft, so each shows feet rather than miles, in the default
        // distance order.
        assertEquals("[100 ft, 2790 ft, 3470 ft]", where.toString());
    }

    @Test
    public void searchSuggestsTheFacesWhoseNameMatchesEitherWayWithoutAccentsAndOpensTheStoryline() throws Exception {
        final ActionBarActivity main = atTheCastle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        int item = 0;
        while (!"Search faces".equals(menu.getItem(item).getTitle().toString())) item++;
        // The action view must be expanded before its SearchView and query field are usable.
        MenuItemCompat.expandActionView(menu.getItem(item));
        final SearchView search = (SearchView) MenuItemCompat.getActionView(menu.getItem(item));
        AutoCompleteTextView query = (AutoCompleteTextView) search.findViewById(R.id.search_src_text);

        // Each row pairs a query with the suggestions expected: an upper-case surname, a name with
        // extra words after it, and an accented spelling.
        String[][] searches = {{"ROCHA", "[Eva Rocha]"}, {"Carla Mendes da Silva", "[Carla Mendes]"}, {"brúno", "[Bruno Costa]"}};
        for (final String[] typed : searches) {
            query.setText(typed[0]);
            // Suggestions are filtered asynchronously, so each query is polled until the cursor
            // matches.
            Screen.waitFor("the suggestions for " + typed[0], () -> typed[1].equals(suggested(search)));
        }
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
        // Picking the first suggestion of the last query, "brúno", opens that person's storyline.
        query.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Bruno Costa", opened(main).cn);
    }

    private static String suggested(SearchView search) {
        List<String> names = new ArrayList<>();
        Cursor rows = search.getSuggestionsAdapter().getCursor();
        // Collects the CN column of every suggestion row in cursor order, giving text like "[Bruno
        // Costa]".
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) names.add(rows.getString(rows.getColumnIndex("CN")));
        return names.toString();
    }
}
