/*
 * Covers the events screen and an event's detail. Tests move the device through a fired alarm plus
 * a GPS fix, then wait for the server to report the expected number of events. The first test sets
 * a default time zone so the local clock crosses midnight between loading and refreshing, which
 * checks the day label. The second follows a person from the detail's grid through the confirm
 * dialog. It then reads the server's own answer to check the follow, and finally checks that a
 * followed person's tile opens their stories instead of the dialog.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.events.EventDetailActivity;
import com.obvelin.facesin.events.EventsFragment;
import com.obvelin.facesin.gcm.GcmRegister;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The events around and an event's detail, whose people can be followed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EventsTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** Whether the stand-in server has the user following Carla, one of the event's people. */
    private static boolean followsCarla(Event event) throws Exception {
        // Asks the server for the event again under this device's GCM registration id and returns
        // the follow flag of the person with id "u3"; if that person is absent it returns false,
        // so waitFor keeps polling.
        for (Person p : new FacesInHttpClient(GcmRegister.getInstance(App.CONTEXT).getRegId()).getEvent(event).faces)
            if ("u3".equals(p.id)) return p.follow;
        return false;
    }

    private static View cell(GridView people, String name) {
        // Matching name plus a newline keeps a name from matching a longer one that starts with
        // it; if no tile matches, the test fails with the name in the message.
        for (int i = 0; i < people.getChildCount(); i++) if (Screen.text(people.getChildAt(i)).startsWith(name + "\n")) return people.getChildAt(i);
        throw new AssertionError("nobody called " + name);
    }

    /** The device is there when the 15-minute alarm sends its position; the server then has that many events around. */
    private static void sentFrom(double lat, double lon, final int events) throws Exception {
        // The alarm is fired and run to idle before the fix is given, and the events count is then
        // polled from the server, because the position reaches it asynchronously.
        Shadows.shadowOf((AlarmManager) App.CONTEXT.getSystemService(Context.ALARM_SERVICE)).fireAlarm(NearbyAwarenessTest.alarm());
        Screen.idle();
        Screen.locate(lat, lon);
        final FacesInHttpClient api = new FacesInHttpClient(GcmRegister.getInstance(App.CONTEXT).getRegId());
        // Polling the server rather than the screen makes the later refresh see the new position's
        // events.
        Screen.waitFor(events + " events around", () -> api.getEvents().length == events);
    }

    @Test
    public void aPullToRefreshShowsTheEventsAroundWithTheirDayAndPhotoOrNone() throws Exception {
        ActionBarActivity main = PlacesTest.main();
        sentFrom(41.1406, -8.6131, 1); // at Porto's Ribeira
        PlacesTest.drawer(main, "8", EventsFragment.class);
        final GridView grid = (GridView) main.findViewById(R.id.gridview);
        Screen.waitFor("the wine tasting, which has no photo", () -> Screen.text(grid).startsWith("Porto wine tasting\n"));

        // back in Lisbon as the day ends: the fado night began an hour ago, yesterday once past midnight
        long midnight = System.currentTimeMillis() + 1000;
        // The offset makes the instant one second from now exactly 00:00 local time. Example: if
        // that instant is 15:30 UTC, 12 h minus 15:30 is -3:30, floorMod over 24 h gives 20:30,
        // minus 12 h gives +8:30, and 15:30 plus 8:30 is 24:00. Offsets always fall within 12 h
        // either way of UTC.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(43200000L - midnight, 86400000L) - 43200000L), "Device"));
        sentFrom(38.7107, -9.1424, 2);
        // Sleeping past that instant puts the refresh on the new local day, so an event that began
        // an hour earlier is labelled Yesterday.
        Thread.sleep(Math.max(0, midnight - System.currentTimeMillis()));
        final EventsFragment events = (EventsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        events.onRefresh();
        Screen.waitFor("the events in Lisbon", () -> Screen.text(grid).startsWith("Fado night\n"));
        assertEquals("Fado night\nYesterday\n", Screen.text(grid.getChildAt(0)));
        // A photo with no colour filter is shown as is.
        assertNull(((ImageView) grid.getChildAt(0).findViewById(R.id.eventImage2)).getColorFilter()); // its photo untinted
        // Passing null makes TimeZone fall back to the host's zone, so later tests don't run on
        // the shifted clock.
        TimeZone.setDefault(null);

        sentFrom(30.0, -30.0, 0); // out at sea
        events.onRefresh();
        final View empty = main.findViewById(R.id.emptyEvents);
        Screen.waitFor("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        Screen.display(main, 100);
        // The empty state is shown in place of tiles, not beside them.
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void anEventShowsWhoCheckedInThereAndTheyCanBeFollowed() throws Exception {
        ActionBarActivity main = PlacesTest.main();
        PlacesTest.drawer(main, "8", EventsFragment.class);
        final GridView grid = (GridView) main.findViewById(R.id.gridview);
        // Without a new position the device is still in Lisbon, where the server has the two
        // events the first test saw.
        Screen.waitFor("the events around", () -> grid.getChildCount() == 2);
        assertTrue(Screen.text(grid.getChildAt(0)).startsWith("Fado night\n"));
        assertTrue(Screen.text(grid.getChildAt(1)).startsWith("Lisbon Android Meetup\n"));

        grid.getChildAt(0).performClick();
        final Activity detail = Screen.open(main);
        assertTrue(detail instanceof EventDetailActivity);
        final GridView people = (GridView) detail.findViewById(R.id.listViewPeopleWhoCheckedIn);
        Screen.waitFor("the people who checked in", () -> Screen.text(people).contains("Carla Mendes\nPhotographer\n"));
        assertTrue(Screen.text(detail).contains("Fado night\nCastelo de São Jorge\n"));
        PlacesTest.menu(detail).performIdentifierAction(R.id.action_external, 0);
        // The external action opens the event's page through an intent whose data is the page's
        // address.
        assertEquals("https://www.facebook.com/events/fado", Shadows.shadowOf(detail).getNextStartedActivity().getDataString());

        cell(people, "Carla Mendes").performClick();
        AlertDialog follow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Follow Carla Mendes?", Shadows.shadowOf(follow).getTitle().toString());
        follow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // The toast comes from the positive button before the server confirms anything, so the
        // follow is checked on the server separately.
        assertEquals("You are now following Carla Mendes", ShadowToast.getTextOfLatestToast());
        // The event the detail was started with is sent back to the server, so the check reads
        // what the server now holds.
        Event event = (Event) detail.getIntent().getSerializableExtra("event");
        Screen.waitFor("the follow on the server", () -> followsCarla(event));

        cell(people, "Carla Mendes").performClick(); // a person followed opens their stories
        // The same tap no longer asks to follow; it starts the person's stories screen.
        assertEquals(PersonStoriesActivity.class.getName(), Shadows.shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
