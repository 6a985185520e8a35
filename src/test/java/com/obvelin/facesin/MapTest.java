/*
 * Opens the map from the main screen's drawer header, feeds a fix, and checks the markers drawn
 * for the faces around, the storyline a marker opens, and how follow changes show after a refresh.
 * markers reads the view of the map's child fragment, where each row is a TextView whose text
 * begins with the title and whose content description holds the position. The test compares a
 * sorted list of those rows before and after each change.
 */
package com.obvelin.facesin;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.mapsearch.MapSearchFragment;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The map of the faces around. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The map's markers (the rows of its stand-in view): title and position, by title. */
    private static List<String> markers(Fragment map) {
        List<String> markers = new ArrayList<>();
        // The view is null until the child fragment has one, and the loop condition then yields an
        // empty list instead of failing.
        ViewGroup rows = (ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.fragment_container).getView();
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            // Without DOTALL, "\n.*" removes the first line break and the rest of that line only,
            // leaving the title of a two-line row.
            markers.add(row.getText().toString().replaceFirst("\n.*", "") + " at " + row.getContentDescription());
        }
        // Sorting by title makes the comparison independent of the order the rows were added.
        Collections.sort(markers);
        return markers;
    }

    @Test
    public void theMapShowsTheFacesAroundOpensTheirStorylineAndRedrawsOnRefresh() throws Exception {
        final ActionBarActivity main = (ActionBarActivity) Screen.mainScreen("Twitter");
        Screen.waitFor("the me person", () -> "Ana Lima".equals(((TextView) main.findViewById(R.id.profileName)).getText().toString()));
        // The header view tagged "2" switches main_content to a MapSearchFragment, which the next
        // wait checks.
        main.findViewById(R.id.profileLayout).findViewWithTag("2").performClick();
        Screen.waitFor("the map", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MapSearchFragment);
        final Fragment map = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The fix is fed after the map is shown, and the expected user marker at 398 sits at
        // exactly this point.
        Screen.locate(38.7069, -9.1459);
        Screen.waitFor("the faces around on the map", () -> markers(map).size() == 4);
        // each at the place of the story it came with, Ana where her device is
        String around = "Ana Lima at 38.7069,-9.1459, Bruno Costa at 38.7107,-9.1424, Carla Mendes at 38.7139,-9.1335, Eva Rocha at 38.7223,-9.1393";
        assertEquals("[" + around + "]", markers(map).toString());

        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
        ViewGroup rows = (ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.fragment_container).getView();
        int carla = 0;
        while (!((TextView) rows.getChildAt(carla)).getText().toString().startsWith("Carla Mendes\nCastelo de São Jorge, ")) carla++;
        rows.getChildAt(carla).performClick();
        Intent storyline = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PersonStoriesActivity.class.getName(), storyline.getComponent().getClassName());
        // The storyline screen receives the tapped person as a serializable EXTRA_PERSON.
        assertEquals("Carla Mendes", ((Person) storyline.getSerializableExtra("EXTRA_PERSON")).cn);

        // Sets u6's follow flag to true before the refresh, so the refresh should add a fifth
        // marker.
        FacesTest.asAna("person", "{\"id\":\"u6\",\"follow\":true}");
        // The menu refresh and the direct onRefresh call at 416 are both tested, and each must
        // redraw the markers from fresh data.
        Screen.menu(main, R.id.map_refresh);
        Screen.waitFor("Filipe on the map", () -> markers(map).size() == 5);
        assertEquals("[" + around + ", Filipe Neves at 41.1579,-8.6291]", markers(map).toString());

        FacesTest.asAna("person", "{\"id\":\"u6\",\"follow\":false}");
        ((SwipeRefreshLayout.OnRefreshListener) map).onRefresh();
        Screen.waitFor("Filipe off the map", () -> markers(map).size() == 4);
        assertEquals("[" + around + "]", markers(map).toString());
    }
}
