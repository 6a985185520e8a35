/*
 * Checks My Networks: the order of its rows, the order saved to the "sn_order" file, logging in
 * and out per row, and the drag tip shown once. Tests reach the screen through the main screen's
 * menu after logging out all networks but Twitter, or by launching it directly. restart() clears
 * the static order cache by reflection, so the next launch must read the order from the file as a
 * new process would. rows() reads the adapter's titles, and the tests compare them with DEFAULT or
 * with the lines of the saved file.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.welcome.WelcomeActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My Networks, its saved order of the networks, log-in and log-out per row, the drag tip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MyNetworksTest {

    /**
     * The order used when no saved order applies, including after an outdated file (701).
     */
    private static final List<String> DEFAULT = Arrays.asList("Facebook", "Foursquare", "Twitter", "LinkedIn", "Instagram", "Meetup");

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The app's process ends and starts again: the order it holds in memory is gone. */
    private static void restart() throws Exception {
        // Clears the static snItems field; the null target is allowed because the field is static,
        // and the call throws NoSuchFieldException if the field is missing.
        Field cache = MyNetworksActivity.class.getDeclaredField("snItems");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /** My Networks, from the main screen's menu, with only Twitter logged in. */
    private static Activity myNetworks(final Activity main) throws Exception {
        Screen.waitFor("the faces screen", () -> ((FacesInActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content) != null);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_my_networks, 0);
        Activity networks = Screen.open(main);
        ListView list = (ListView) networks.findViewById(android.R.id.list);
        // Logs out every network except Twitter whose row shows "Log out", so each test starts
        // with Twitter alone logged in.
        for (int i = 0; i < list.getCount(); i++) {
            if (!"Twitter".equals(list.getItemAtPosition(i)) && Screen.text(list.getChildAt(i)).contains("Log out")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Lets the logouts' queued work finish before the screen is handed back.
        Screen.idle();
        return networks;
    }

    /** The networks of the screen's rows, top to bottom. */
    private static List<String> rows(Activity networks) {
        ListView list = (ListView) networks.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
        return rows;
    }

    @Test
    public void aNetworkDraggedToTheTopLeadsTheSavedOrderAndGivesTheMePerson() throws Exception {
        Activity main = Screen.mainScreen("Twitter");
        final Activity networks = myNetworks(main);
        final ListView list = (ListView) networks.findViewById(android.R.id.list);
        assertEquals(DEFAULT, rows(networks));
        // Index 2 is Twitter in DEFAULT.
        Screen.waitFor("Twitter's user name", () -> Screen.text(list.getChildAt(2)).equals("Ana Lima\nLog out\n"));
        assertEquals("Log in\nInstagram\n", Screen.text(list.getChildAt(4)));

        ((DragSortListView) list).moveItem(4, 0);
        Screen.waitFor("Instagram's row on top", () -> Screen.text(list.getChildAt(0)).equals("Log in\nInstagram\n"));
        Screen.logIn(networks, "Instagram");
        Screen.waitFor("Instagram's user name", () -> Screen.text(list.getChildAt(0)).equals("Ana Lima\nLog out\n"));
        // the update after the log-in takes the "me" person's photo from the first network of the order
        Screen.waitFor("the me person's Instagram photo", () -> FacesInHttpClient.getMePerson() != null
                && FacesInHttpClient.getMePerson().photo.startsWith("https://api.instagram.com/"));

        // Finish writes the current order to "sn_order", one network per line.
        networks.findViewById(R.id.finish).performClick();
        Screen.back(networks, main);
        assertEquals(Arrays.asList("Instagram", "Facebook", "Foursquare", "Twitter", "LinkedIn", "Meetup"),
                FileUtils.readLines(networks.getFileStreamPath("sn_order")));
        // Twitter is still logged in, so the main screen stays; compare 716.
        assertFalse(main.isFinishing());
    }

    @Test
    public void theSavedOrderSurvivesARestartAndAnOldOrderFileGivesTheDefault() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyNetworksActivity.class);
        Activity networks = Screen.launch(intent);
        ((DragSortListView) networks.findViewById(android.R.id.list)).moveItem(5, 0);
        networks.findViewById(R.id.finish).performClick();
        Screen.close(networks);
        // Clearing the cache makes the next launch read the order from the file just written.
        restart();
        assertEquals(Arrays.asList("Meetup", "Facebook", "Foursquare", "Twitter", "LinkedIn", "Instagram"), rows(Screen.launch(intent)));

        // the order file of a version that knew fewer networks
        File order = networks.getFileStreamPath("sn_order");
        // The file names only four of the six networks, so it is ignored and the default order is
        // used.
        FileUtils.writeLines(order, Arrays.asList("Twitter", "Facebook", "Foursquare", "LinkedIn"));
        restart();
        assertEquals(DEFAULT, rows(Screen.launch(intent)));
    }

    @Test
    public void loggingTheLastNetworkOutEndsTheMainScreenOnReturnAndTheNextStartWelcomes() throws Exception {
        Activity main = Screen.mainScreen("Twitter");
        Activity networks = myNetworks(main);
        ListView list = (ListView) networks.findViewById(android.R.id.list);
        // Row 2 is Twitter, the last network logged in; clicking it logs it out.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Screen.idle();
        assertEquals("Log in\nTwitter\n", Screen.text(list.getChildAt(2)));

        // Leaving through Home sets RESULT_OK, which makes the main screen finish once it is back
        // in front.
        Shadows.shadowOf(networks).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(networks).getResultCode());
        Screen.back(networks, main);
        assertTrue(main.isFinishing());
        Screen.close(main);
        // With no network logged in, the next launch opens the welcome screen.
        assertTrue(StartTest.launcher() instanceof WelcomeActivity);
    }

    @Test
    public void theDragTipShowsOnlyTheFirstTime() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyNetworksActivity.class);
        Activity networks = Screen.launch(intent);
        final ToolTipRelativeLayout tips = (ToolTipRelativeLayout) networks.findViewById(R.id.activity_main_tooltipRelativeLayout);
        // The first launch shows one tip, whose text mentions dragging.
        Screen.waitFor("the drag tip", () -> tips.getChildCount() == 1);
        assertTrue(Screen.text(tips).contains("Drag"));
        networks.findViewById(R.id.finish).performClick();
        Screen.close(networks);

        networks = Screen.launch(intent);
        // Two seconds of looper time on the second launch is enough for a tip to appear, so zero
        // children means it is not shown again.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ((ToolTipRelativeLayout) networks.findViewById(R.id.activity_main_tooltipRelativeLayout)).getChildCount());
    }
}
