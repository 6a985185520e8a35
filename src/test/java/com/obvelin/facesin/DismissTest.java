/*
 * Checks that dismissals, button answers and undo on notifications are reported to the server's
 * feedback list under the push id. Pushes come from PushTest's story helper, and onDismiss can
 * extend one with an action that runs when the notification is swiped away. dismiss cancels a
 * shown notification and fires its delete intent. layout and click inflate the notification's
 * remote views so a test can read and press its buttons. alarm finds the pending alarm the app set
 * for a service, and count checks how many reports were sent, not just that one was.
 */
package com.obvelin.facesin;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.obvelin.facesin.notifications.IgnoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.obvelin.facesin.PushTest.push;
import static com.obvelin.facesin.PushTest.shown;
import static com.obvelin.facesin.PushTest.story;
import static com.obvelin.facesin.PushTest.waitReported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** After a notification, what the user does with it is reported for that notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DismissTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** How many times the app reported the action for the notification. */
    static int count(String id, String action) throws Exception {
        // A record counts when its feedback object's JSON text holds the id directly followed by
        // the action, so the match depends on id being serialized right before action.
        int n = 0;
        for (JsonElement e : PushTest.records().getAsJsonArray("feedback"))
            if (e.getAsJsonObject().getAsJsonObject("feedback").toString().contains("\"id\":\"" + id + "\",\"action\":\"" + action + "\"")) n++;
        return n;
    }

    /** A story notification whose dismissal starts what the push's onDismiss action names. */
    static String onDismiss(String id, String what) {
        String story = story(id, "li-diogo", "UPDATE-diogo-1");
        // The last two characters of the story push are dropped and written back after the new
        // actions key, so the onDismiss action lands inside the push object.
        return story.substring(0, story.length() - 2) + ",'actions':[{'type':'onDismiss','actions':[{'type':'" + what + "'}]}]}]";
    }

    /** The user swipes the notification away. */
    static void dismiss(int id) throws Exception {
        Notification n = shown(id);
        // The notification is removed before its delete intent fires, which is the order the shade
        // uses for a swipe.
        PushTest.notifications().cancel(id);
        // The delete intent is what tells the app about the dismissal.
        n.deleteIntent.send();
        // Lets the app handle the dismissal before the caller looks for reports.
        Screen.idle();
    }

    /** The notification's own layout, as the shade shows it. */
    static View layout(Notification n) {
        // Inflates the remote views into a throwaway parent so their text can be read and their
        // buttons clicked.
        return n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    /** The user taps a button of the notification's own layout. */
    static void click(Notification n, int button) {
        layout(n).findViewById(button).performClick();
        Screen.idle();
    }

    /** The alarm the app set to start that service, once it is set. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> service) throws Exception {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // A one-element array lets the lambda hand back what it finds.
        ShadowAlarmManager.ScheduledAlarm[] found = new ShadowAlarmManager.ScheduledAlarm[1];
        Screen.waitFor("an alarm for " + service.getSimpleName(), () -> {
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
                if (service.getName().equals(Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) found[0] = a;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void whatTheUserDoesWithANotificationIsReportedForIt() throws Exception {
        PushTest.loggedIn("LinkedIn");

        // Two story pushes and two plain ones: story notifications use notification id 1, and
        // plain ones use the hash of the push id.
        for (String id : new String[]{"d-st-1", "d-st-2", "d-ga-1", "d-ga-2"}) {
            boolean story = id.startsWith("d-st");
            push(story ? story(id, "li-diogo", "UPDATE-diogo-1") : "[{'id':'" + id + "','msg':{'text':'Three friends are around'}}]");
            dismiss(story ? 1 : id.hashCode());
            waitReported(id, "dismiss");
        }
        // Each id is reported once, even though both stories reused notification id 1.
        assertEquals(1, count("d-st-1", "dismiss"));
        assertEquals(1, count("d-ga-1", "dismiss"));

        push(onDismiss("d-useful", "useful"));
        dismiss(1);
        waitReported("d-useful", "dismiss");
        // The useful action shows notification 7, whose layout ends with the No and Yes buttons.
        assertTrue(Screen.text(layout(shown(7))).endsWith("No\nYes\n"));
        click(shown(7), R.id.rate_notif_yes);
        waitReported("d-useful", "useful");
        // Answering removes the question.
        assertNull(Shadows.shadowOf(PushTest.notifications()).getNotification(7));

        push(onDismiss("d-invite", "invite"));
        dismiss(1);
        assertEquals("Invite Diogo to FacesIn?\nThey will get an invite from you.\nNo\nYes\n", Screen.text(layout(shown(8))));
        click(shown(8), R.id.rate_notif_yes);
        waitReported("d-invite", "invite");
        // After Yes, notification 8 is kept and changed to a confirmation instead of being
        // removed.
        Screen.waitFor("the invite confirmed", () -> Screen.text(layout(shown(8))).startsWith("Diogo will be invited\n"));

        push(onDismiss("d-ignore", "ignore"));
        dismiss(1);
        // The ignore is scheduled as an alarm for IgnoreService, and notification 2 says it is
        // coming.
        ShadowAlarmManager.ScheduledAlarm ignore = alarm(IgnoreService.class);
        assertEquals("Diogo will be ignored\nNo\nYes\n", Screen.text(layout(shown(2))));
        // Firing the alarm by hand runs the ignore, which reports it and removes the notice.
        ignore.operation.send();
        Screen.idle();
        waitReported("d-ignore", "ignore");
        assertNull(Shadows.shadowOf(PushTest.notifications()).getNotification(2));
    }

    @Test
    public void theOtherAnswersAreReportedAndUndoIgnoresNobody() throws Exception {
        PushTest.loggedIn("LinkedIn");
        push(onDismiss("o-useful", "useful"));
        dismiss(1);
        // No on the useful question is reported as useless.
        click(shown(7), R.id.rate_notif_no);
        waitReported("o-useful", "useless");

        push(onDismiss("o-invite", "invite"));
        dismiss(1);
        // No on the invite question is reported as dontinvite, and the question then goes away.
        click(shown(8), R.id.rate_notif_no);
        waitReported("o-invite", "dontinvite");
        Screen.waitFor("the invite question gone", () -> Shadows.shadowOf(PushTest.notifications()).getNotification(8) == null);

        push(onDismiss("o-ignore", "ignore"));
        dismiss(1);
        ShadowAlarmManager.ScheduledAlarm ignore = alarm(IgnoreService.class);
        shown(2).contentIntent.send(); // undo
        Screen.idle();
        // Undo must remove the notice and also cancel the alarm, so the ignore can no longer run.
        Screen.waitFor("the ignore notice and its alarm gone", () -> Shadows.shadowOf(PushTest.notifications()).getNotification(2) == null
                && !Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().contains(ignore));
        // No ignore report ever reached the server.
        assertEquals(0, count("o-ignore", "ignore"));
    }
}
