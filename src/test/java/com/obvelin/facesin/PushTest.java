/*
 * Robolectric tests of push handling: a push is broadcast as the platform's receive intent, and
 * the tests check the notification it produces, what its actions start, and the feedback records
 * the app posts to the test server. The helpers build on one another. push sends and idles, shown
 * polls the NotificationManager shadow for an id, and tap drains the queue of started activities,
 * fires a PendingIntent and returns the first activity started after it. server, records and
 * reported read back what the server stored. Push JSON is written with single quotes, which are
 * turned into double quotes before use.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.obvelin.facesin.checkin.CheckinPlacesActivity;
import com.obvelin.facesin.gcm.GcmRegister;
import com.obvelin.facesin.invitegeofence.ChoosePeopleGeoFenceActivity;
import com.obvelin.facesin.notifications.EditFeedbackActivity;
import com.obvelin.facesin.storyline.PersonStoriesActivity;
import com.obvelin.facesin.storyline.StoryActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A push of each kind, its notification and its action; the rules of what is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PushTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh install, with the server's records reseeded.
        Screen.prepare();
    }

    /** The launcher's welcome screen, once the network is logged in there and the "me" person is stored. */
    static Activity loggedIn(String network) throws Exception {
        Activity welcome = StartTest.launcher();
        Screen.logIn(welcome, network);
        // The stored "me" person's key ends with the app version, so the helper waits on the same
        // key the app writes. Pushes addressed to a user can only be matched once this is stored.
        Screen.waitFor("the me person", () -> PreferenceManager.getDefaultSharedPreferences(App.CONTEXT)
                .getString("me-facesperson-json" + GcmRegister.getAppVersion(App.CONTEXT), null) != null);
        return welcome;
    }

    /** What the stand-in server answers (GET, or POST of the body). */
    static JsonElement server(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A null body means a GET request. A non-null body switches the connection to output,
        // which HttpURLConnection sends as a POST.
        if (body != null) {
            c.setDoOutput(true);
            // Every single quote becomes a double quote, so text inside the body cannot contain an
            // apostrophe.
            c.getOutputStream().write(body.replace('\'', '"').getBytes("UTF-8"));
        }
        // Reading the input stream is what actually sends the request. The whole reply is parsed
        // as JSON.
        return new JsonParser().parse(IOUtils.toString(c.getInputStream(), "UTF-8"));
    }

    /** What the server keeps of what the app sent it. */
    static JsonObject records() throws Exception {
        // The returned object holds arrays and maps such as feedback, users and devices, which the
        // tests below read.
        return server("https://api.nearbyapp.example/standin/records", null).getAsJsonObject();
    }

    /** The feedback the app sent about the notification with that action, else null. */
    static JsonObject reported(String id, String action) throws Exception {
        for (JsonElement e : records().getAsJsonArray("feedback")) {
            JsonObject f = e.getAsJsonObject();
            // Each record wraps the app's feedback object. The whole record is returned, because
            // callers also read fields beside feedback, such as gcm.
            JsonObject b = f.getAsJsonObject("feedback");
            // The action is matched against "action" when the feedback has one, and otherwise
            // against "type". This is how receive and dismiss records are found, as well as
            // answers like no.
            if (id.equals(b.get("id").getAsString()) && action.equals(b.has("action") ? b.get("action").getAsString() : b.get("type").getAsString())) return f;
        }
        return null;
    }

    static void waitReported(String id, String action) throws Exception {
        // The feedback is posted in the background, so this polls the server until a matching
        // record exists.
        Screen.waitFor(action + " of " + id, () -> reported(id, action) != null);
    }

    /** A push arrives, as the broadcast that the manifest's receiver takes. */
    static void push(String json) {
        // The action and the app's package as category make this the broadcast the app's receiver
        // is registered for. The payload is a JSON array under "notification".
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obvelin.facesin")
                .putExtra("notification", json.replace('\'', '"'));
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // idle runs the receiver and any services it started, so notifications usually exist once
        // push returns.
        Screen.idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification shown(int id) throws Exception {
        // Some kinds use fixed ids (1 for stories, 4 for the check-in message, 5 for a check-in
        // suggestion), while the rest use the push id's hashCode.
        Screen.waitFor("notification " + id, () -> Shadows.shadowOf(notifications()).getNotification(id) != null);
        return Shadows.shadowOf(notifications()).getNotification(id);
    }

    static String text(Notification n) {
        // Joins the title and the text. A missing part prints as "null".
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\n" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The next activity the app starts, once it has started one. */
    static Intent started() throws Exception {
        // Only peeks while waiting, then takes the intent off the queue once it is there.
        Screen.waitFor("an activity to start", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The user taps what the pending intent stands for; returns the activity it brings up on top (its parents go under it). */
    static Intent tap(PendingIntent pi) throws Exception {
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Earlier starts are drained first, so started() below returns only what this
        // PendingIntent brought up.
        pi.send();
        Intent top = started();
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return top;
    }

    /**
     * The format arguments are, in order: push id, person id, display name, photo handle, story id
     * and a timestamp in seconds. The place is always the same.
     */
    static final String STORY = "[{'id':'%s','msg':{'person':{'id':'%s','cn':'%s','sn':'linkedin','photo':'https://api.linkedin.com/img/100x100/%s.png',"
            + "'storyevent':{'id':'%s','sn':'linkedin','ts':%d,'place':{'id':'gn-lxfactory','sn':'geonames','cn':'LX Factory','lat':38.7033,'lon':-9.1784}}}}}]";

    static String story(String id, String person, String storyId) {
        // Only "li-diogo" gets its own name and handle; every other person id gets the second
        // pair.
        String[] p = person.equals("li-diogo") ? new String[]{"Diogo Santos", "diogo"} : new String[]{"Bruno Costa", "bruno"};
        // The timestamp is ten minutes before now, in seconds. For example, 1,700,000,000,000 ms
        // becomes 1,700,000,000 s, and minus 600 gives 1,699,999,400.
        return String.format(STORY, id, person, p[0], p[1], storyId, System.currentTimeMillis() / 1000 - 600);
    }

    @Test
    public void eachKindOfPushShowsItsNotificationWhoseActionRuns() throws Exception {
        loggedIn("LinkedIn");

        // Me: who was told of my check-in; its action shares the app
        push("[{'id':'n-me-1','msg':{'faces':['Bruno Costa','Carla Mendes'],'place':'LX Factory'}}]");
        // The check-in message lists the notified people joined with "and", and the place.
        assertEquals("Check-in notification\nBruno Costa and Carla Mendes were notified about your check-in at LX Factory", text(shown(4)));
        // The content intent opens a share chooser; the actual share intent is inside it as
        // EXTRA_INTENT.
        Intent share = tap(shown(4).contentIntent).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("I'm using FacesIn to see which friends are nearby. Get it here: http://getapp.example/download", share.getStringExtra(Intent.EXTRA_TEXT));
        // "receive" is reported when the push arrives, and "invite" when the share is tapped.
        waitReported("n-me-1", "receive");
        waitReported("n-me-1", "invite");

        // a friend's story, with its comment action
        push(story("n-st-1", "li-diogo", "UPDATE-diogo-1"));
        Notification story = shown(1);
        assertEquals("Diogo Santos\nLX Factory", text(story));
        // actions[1] of a story notification is its Comment action.
        assertEquals("Comment", story.actions[1].title.toString());
        Intent comment = tap(story.actions[1].actionIntent);
        assertEquals(StoryActivity.ACTION_COMMENT, comment.getAction());
        final Activity detail = Screen.launch(comment);
        // Launching the comment screen cancels the story notification, id 1.
        Screen.waitFor("the story's comment action", () -> Shadows.shadowOf(notifications()).getNotification(1) == null);
        waitReported("n-st-1", "comment");
        Screen.close(detail);

        // a check-in suggestion: the card, the post on the network and the check-in
        push("[{'id':'n-ci-1','msg':{'text':'You are at LX Factory'},'actions':[{'type':'checkin','sn':'linkedin','place':{'id':'gn-lxfactory',"
                + "'sn':'geonames','cn':'LX Factory','bbox':{'ne':{'lat':38.704,'lon':-9.177},'sw':{'lat':38.702,'lon':-9.179}}}}]}]");
        // With no title in the push, the title falls back to the app's name.
        assertEquals("FacesIn\nYou are at LX Factory", text(shown(5)));
        Activity checkin = Screen.launch(tap(shown(5).contentIntent));
        assertTrue(Screen.text(checkin).startsWith("Check in at LX Factory\nYou are at LX Factory\nCheck in on linkedin\n"));
        checkin.findViewById(R.id.checkinCheckinButton).performClick();
        // The check-in screen finishes once the check-in is done.
        Screen.waitFor("the check-in", checkin::isFinishing);
        // After the check-in, PersonStoriesActivity is started.
        assertEquals(PersonStoriesActivity.class.getName(), started().getComponent().getClassName());
        // A POST asking for the user's story events shows whether the check-in reached the server
        // with its generated message.
        Screen.waitFor("the check-in on the server", () -> server("https://api.nearbyapp.example/person", "{'id':'u1','storyevents':true}")
                .toString().contains("\"msg\":\"I'm currently in LX Factory\""));
        waitReported("n-ci-1", "open");

        // a question: the answer and the reply to it
        push("[{'id':'n-fb-1','msg':{'title':'Dinner','text':'Did you like Time Out Market?'},'actions':[{'type':'feedback','actions':"
                + "[{'type':'yes','response':'Glad to hear!'},{'type':'no','response':'We will do better'}]}]}]");
        // On this notification, action 0 is the "no" answer, although "yes" comes first in the
        // push.
        shown("n-fb-1".hashCode()).actions[0].actionIntent.send(); // No
        // The answer replaces the question under the same id, with the answer's response as its
        // text.
        Screen.waitFor("the reply", () -> "Dinner\nWe will do better".equals(text(shown("n-fb-1".hashCode()))));
        waitReported("n-fb-1", "no");

        // friends to invite, from where the push says
        push("[{'id':'n-ig-1','msg':{'dialog':'send'},'actions':[{'type':'invitesgeofence','storageUrl':'https://api.nearbyapp.example/storage/u1'}]}]");
        // An invite push starts the chooser straight away; no notification is tapped.
        final Activity choose = Screen.launch(started());
        assertTrue(choose instanceof ChoosePeopleGeoFenceActivity);
        // The friends are loaded from the push's storageUrl. Here that storage holds one friend.
        Screen.waitFor("the friends", () -> ((ListView) choose.findViewById(android.R.id.list)).getCount() == 1);
        assertEquals("Send FacesIn to the friends you were with\nDiogo Santos\nSend\n", Screen.text(choose));
        choose.findViewById(R.id.done).performClick();
        assertEquals("FacesIn will be sent to your friends", ShadowToast.getTextOfLatestToast());
        waitReported("n-ig-1", "invitesgeofence");
        // The feedback lists each selected friend as an id and network pair.
        assertEquals("[{'id':'li-diogo','sn':'linkedin'}]".replace('\'', '"'),
                reported("n-ig-1", "invitesgeofence").getAsJsonObject("feedback").get("selected").toString());

        // anything else: the message, and its link shared
        push("[{'id':'n-ga-1','msg':{'title':'Lisbon','text':'Three friends are around'},'actions':[{'type':'openurl','url':'https://social-app.example/'}]}]");
        Notification generic = shown("n-ga-1".hashCode());
        assertEquals("Lisbon\nThree friends are around", text(generic));
        // The openurl action shares the message text followed by the URL, through a chooser.
        Intent link = tap(generic.actions[0].actionIntent).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Three friends are around https://social-app.example/", link.getStringExtra(Intent.EXTRA_TEXT));
        waitReported("n-ga-1", "open");
        // Once its action has run, the generic notification is cancelled.
        assertNull(Shadows.shadowOf(notifications()).getNotification("n-ga-1".hashCode()));
    }

    @Test
    public void onlyPushesForThisUserShowAndStoriesFromTheSameNetworkGroup() throws Exception {
        loggedIn("LinkedIn");
        // Addressed to another LinkedIn user, so it must not show.
        push("[{'id':'r-other','to':{'sn':'linkedin','id':'li-bruno'},'msg':{'text':'For Bruno'}}]");
        // Addressed to a Facebook user, while only LinkedIn is logged in.
        push("[{'id':'r-fb','to':{'sn':'facebook','id':'100001'},'msg':{'text':'On Facebook'}}]");
        // A story whose person and network are both Facebook, which is not the network group the
        // user is logged into.
        push(story("r-st-fb", "li-bruno", "100002_1").replace("'linkedin'", "'facebook'"));
        // A deleted_messages broadcast is ignored, even though it carries a notification payload.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obvelin.facesin")
                .putExtra("message_type", "deleted_messages").putExtra("notification", "[{'id':'r-deleted','msg':{'text':'Gone'}}]".replace('\'', '"')));
        // Addressed to the logged-in LinkedIn user, so it shows.
        push("[{'id':'r-me','to':{'sn':'linkedin','id':'li-ana'},'msg':{'text':'For Ana'}}]");
        assertEquals("FacesIn\nFor Ana", text(shown("r-me".hashCode())));
        for (String id : new String[]{"r-other", "r-fb", "r-deleted"}) assertNull(Shadows.shadowOf(notifications()).getNotification(id.hashCode()));
        // Story id 1 is absent, so the Facebook story did not show.
        assertNull(Shadows.shadowOf(notifications()).getNotification(1));

        push(story("r-st-1", "li-diogo", "UPDATE-diogo-1"));
        assertEquals("Diogo Santos\nLX Factory", text(shown(1)));
        push(story("r-st-2", "li-bruno", "s-bruno-1"));
        // A second story updates notification 1 in place, naming both people by first name and
        // counting the check-ins.
        Screen.waitFor("two stories", () -> text(shown(1)).equals("Bruno and Diogo\n2 new check-ins"));
        // The same push id again does not add to the count, because that story is already unread.
        push(story("r-st-1", "li-diogo", "UPDATE-diogo-1")); // already unread
        push(story("r-st-3", "li-bruno", "s-bruno-2").replace("Bruno Costa", "Carla Mendes"));
        // With three people, the title shows the newest person's first name and "2 others".
        Screen.waitFor("three stories", () -> text(shown(1)).equals("Carla and 2 others\n3 new check-ins"));
        assertTrue(shown(1).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().matches(
                "Carla Mendes at LX Factory, .*\nBruno Costa at LX Factory, .*\nDiogo Santos at LX Factory, .*"));
        PendingIntent dismissed = shown(1).deleteIntent;
        notifications().cancel(1);
        // The delete intent is fired by hand after cancelling, as happens when the user swipes the
        // notification away.
        dismissed.send();
        // One dismiss is reported for every story in the stack, not only the newest.
        for (String id : new String[]{"r-st-1", "r-st-2", "r-st-3"}) waitReported(id, "dismiss");
        // The Facebook story was filtered out before any receive was reported.
        assertNull(reported("r-st-fb", "receive"));
    }

    @Test
    public void theFriendsToInviteGoToThisAppOnly() throws Exception {
        // No login first: invite pushes are handled without a logged-in user.
        push("[{'id':'o-ig-1','msg':{},'actions':[{'type':'invitesgeofence','storageUrl':'https://api.nearbyapp.example/storage/u1'}]}]");
        assertEquals(ChoosePeopleGeoFenceActivity.class.getName(), started().getComponent().getClassName());
        // the push, with what it holds, is broadcast to this app's own receiver, not to any app that asks for it
        Intent sent = null;
        for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.obvelin.faces.in.InviteGeoFenceNotif.Event".equals(i.getAction())) sent = i;
        // The event broadcast must be limited to this app, either by a component or by a package.
        // If the event was never broadcast, sent is null and this throws.
        assertEquals("com.obvelin.facesin", sent.getComponent() != null ? sent.getComponent().getPackageName() : sent.getPackage());
    }

    @Test
    public void aPushWithoutMessageOrWithAnEmptyActionShowsAndACheckinAnywhereReportsItsOpening() throws Exception {
        String atLxFactory = "{'type':'checkin','sn':'linkedin','place':{'id':'gn-lxfactory',"
                + "'sn':'geonames','cn':'LX Factory','bbox':{'ne':{'lat':38.704,'lon':-9.177},'sw':{'lat':38.702,'lon':-9.179}}}}";
        // An action type with no handling beside a check-in still shows. The push has no msg, so
        // the default text is used, under the hashCode id.
        push("[{'id':'w-nomsg','actions':[{'type':'showFaces'}," + atLxFactory + "]}]");
        assertEquals("FacesIn\nFacesIn notification", text(shown("w-nomsg".hashCode())));
        // A null entry in actions is skipped, and the notification still shows.
        push("[{'id':'w-null','msg':{'text':'You are at LX Factory'},'actions':[null," + atLxFactory + "]}]");
        assertEquals("FacesIn\nYou are at LX Factory", text(shown("w-null".hashCode())));

        // a check-in suggestion with no place opens the place chooser
        push("[{'id':'w-ci','msg':{'text':'Check in where you are'},'actions':[{'type':'checkin','sn':'linkedin'}]}]");
        // A check-in suggestion without a place still uses id 5, and its content intent opens the
        // place chooser.
        Intent chooser = tap(shown(5).contentIntent);
        assertEquals(CheckinPlacesActivity.class.getName(), chooser.getComponent().getClassName());
        Screen.launch(chooser);
        // "open" is reported only once the chooser screen has been launched.
        waitReported("w-ci", "open");
    }

    @Test
    public void anEditAnswerAPlainAnswerAndAnEmptyPickerEndTheirOwnWay() throws Exception {
        push("[{'id':'e-fb-1','msg':{'text':'How was the talk?'},'actions':[{'type':'feedback','actions':[{'type':'yes'},"
                + "{'type':'no'},{'type':'edit','subject':'The talk','to':'talks@nearbyapp.example'}]}]}]");
        // Here actions[1] is the edit action.
        Intent edit = tap(shown("e-fb-1".hashCode()).actions[1].actionIntent);
        assertEquals(EditFeedbackActivity.class.getName(), edit.getComponent().getClassName());
        Activity editor = Screen.launch(edit);
        // Opening the editor cancels the question's notification.
        assertNull(Shadows.shadowOf(notifications()).getNotification("e-fb-1".hashCode()));
        assertTrue(Screen.text(editor).contains("To: talks@nearbyapp.example"));
        editor.findViewById(R.id.inviteTextNext).performClick();
        // Sending with an empty message only shows a toast, and the editor stays open.
        assertEquals("The message is empty", ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) editor.findViewById(R.id.inviteMessage)).setText("Loved it");
        editor.findViewById(R.id.inviteTextNext).performClick();
        assertEquals("Your message was sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        waitReported("e-fb-1", "editfeedback");
        // The typed text goes to the server in the editfeedback record.
        assertEquals("Loved it", reported("e-fb-1", "editfeedback").getAsJsonObject("feedback").get("text").getAsString());

        push("[{'id':'e-fb-2','msg':{'text':'Still there?'},'actions':[{'type':'feedback','actions':[{'type':'yes'},{'type':'no'}]}]}]");
        // With only yes and no, actions[1] is the yes answer.
        shown("e-fb-2".hashCode()).actions[1].actionIntent.send();
        waitReported("e-fb-2", "yes");
        // An answer without a response removes the question rather than updating it.
        Screen.waitFor("the question gone", () -> Shadows.shadowOf(notifications()).getNotification("e-fb-2".hashCode()) == null);

        // "u1" storage has one friend and "nobody" storage has none. The loop stops after the
        // empty case.
        for (String storage : new String[]{"u1", "nobody"}) {
            push("[{'id':'e-ig-" + storage + "','msg':{},'actions':[{'type':'invitesgeofence','storageUrl':'https://api.nearbyapp.example/storage/" + storage + "'}]}]");
            final Activity choose = Screen.launch(started());
            // The progress view is hidden once the load ends, whether or not it found friends.
            Screen.waitFor("the friends loaded", () -> choose.findViewById(android.R.id.progress).getVisibility() != android.view.View.VISIBLE);
            if (storage.equals("nobody")) {
                // With no friends there is nothing to send, so Done is hidden.
                assertEquals(android.view.View.GONE, choose.findViewById(R.id.done).getVisibility());
                break;
            }
            ListView list = (ListView) choose.findViewById(android.R.id.list);
            // The only friend starts selected, so tapping the row unselects it.
            list.getChildAt(0).performClick(); // Diogo unselected
            choose.findViewById(R.id.done).performClick();
            assertEquals("No friends selected", ShadowToast.getTextOfLatestToast());
            // With nothing selected, Done only warns and the chooser stays open.
            assertFalse(choose.isFinishing());
            Screen.close(choose);
        }
        // Closing the chooser without sending reports nothing for that push.
        assertNull(reported("e-ig-u1", "invitesgeofence"));
    }
}
