/*
 * Tests the stories feature: the card grid, the story detail activity and story notifications that
 * arrive as push broadcasts. Helpers open the stories screen from the drawer, find a card by its
 * text, read the story event updates the local server recorded and build the expected update line.
 * Other helpers count image loader threads, turn a notification's PendingIntent into the activity
 * it starts, and broadcast a push and wait for notification 1. The tall screen qualifier lets
 * every card be laid out at once, which the grid wait relies on. Tests that like a story unlike it
 * before they end.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvelin.facesin.storyline.StoriesFragment;
import com.obvelin.facesin.storyline.StoryActivity;

import org.apache.commons.io.IOUtils;
import com.koushikdutta.ion.Ion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URL;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The story cards and a story's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class StoriesTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The stories screen, logged in on Facebook and Instagram, once its cards are shown. */
    static ViewGroup stories(ActionBarActivity main) throws Exception {
        // PlacesTest.drawer is given the drawer tag "5" and the fragment class expected to appear.
        PlacesTest.drawer(main, "5", StoriesFragment.class);
        final ViewGroup grid = (ViewGroup) main.findViewById(android.R.id.list);
        // Waits until every adapter item has a child view, which the tall screen allows, and more
        // than one card is shown.
        Screen.waitFor("the story cards", () -> grid.getChildCount() == ((AdapterView<?>) grid).getAdapter().getCount() && grid.getChildCount() > 1);
        return grid;
    }

    /** The card on screen that shows the text. */
    static View card(ViewGroup grid, String text) {
        // Only cards on screen are searched, and the first whose text contains the string is
        // returned, so the text should belong to one card.
        for (int i = 0; i < grid.getChildCount(); i++) if (Screen.text(grid.getChildAt(i)).contains(text)) return grid.getChildAt(i);
        throw new AssertionError("no card shows " + text);
    }

    /** The story event updates the stand-in server was sent, oldest first. */
    static String storyEventUpdates() throws Exception {
        StringBuilder out = new StringBuilder();
        // Fetches the server's records as JSON and appends each storyevents entry's storyevent
        // member, in array order and in compact form, one per line. endsWith against update()
        // therefore checks the latest update.
        JsonObject records = new JsonParser().parse(IOUtils.toString(new URL("https://api.nearbyapp.example/standin/records"), "UTF-8")).getAsJsonObject();
        for (JsonElement e : records.getAsJsonArray("storyevents")) out.append(e.getAsJsonObject().get("storyevent")).append('\n');
        return out.toString();
    }

    /** The image loaders running: each has a dispatcher thread of its own, which lives as long as the process. */
    static long photoLoaders() {
        // Counts threads by name across the whole JVM, so any dispatcher left from earlier work is
        // counted too.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    static String update(String id, String sn, int likes, int comments, boolean liked) {
        // Builds the same compact line the records give. For example, update("100002_1",
        // "facebook", 3, 2, true) yields
        // {"id":"100002_1","sn":"facebook","likes":3,"comments":2,"favorite":true} followed by a
        // newline.
        return String.format("{\"id\":\"%s\",\"sn\":\"%s\",\"likes\":%d,\"comments\":%d,\"favorite\":%b}\n", id, sn, likes, comments, liked);
    }

    private static void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each a down and an up at (1,1) with equal down and event times,
        // so they arrive as a double tap.
        for (long t : new long[]{now, now + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        Screen.idle();
    }

    @Test
    public void storyCardsTurnToWhoWasThereAndLikeOnTheirNetwork() throws Exception {
        final ActionBarActivity main = PlacesTest.main("Facebook", "Instagram");
        final ViewGroup grid = stories(main);
        final int cards = grid.getChildCount();
        // Dismissing the tutorial card removes one child from the grid and records in preferences
        // that the tutorial was shown.
        card(grid, "This is a story card").findViewById(R.id.infoCardStoryGotItLayout).performClick();
        Screen.waitFor("the tutorial card gone", () -> grid.getChildCount() == cards - 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("tutorialShownBool", false));

        assertTrue(Screen.text(card(grid, "Carla Mendes")).contains("Sunset over the river - Attending Fado night\n"));
        final View bruno = card(grid, "Bruno Costa");
        assertTrue(Screen.text(bruno).contains("First espresso of the day - with Ana Lima\nCafé A Brasileira\n"));
        final ImageView map = (ImageView) bruno.findViewById(R.id.front).findViewById(R.id.imageViewPlace); // no photo: a static map
        Screen.waitFor("the map on the card's front", () -> map.getDrawable() != null);

        // A double tap on the picture turns the card to its back, which lists who was there; a
        // double tap on lupaBack turns it to the front again.
        doubleTap(bruno.findViewById(R.id.storyImage));
        final TextView whoWasHere = (TextView) bruno.findViewById(R.id.textViewNumFriends);
        Screen.waitFor("who was there", () -> "You and one friend were here".contentEquals(whoWasHere.getText()));
        assertEquals(View.VISIBLE, bruno.findViewById(R.id.back).getVisibility());
        assertEquals(2, ((ViewGroup) bruno.findViewById(R.id.faces)).getChildCount());
        doubleTap(bruno.findViewById(R.id.lupaBack));
        assertEquals(View.VISIBLE, bruno.findViewById(R.id.front).getVisibility());

        final TextView likes = (TextView) bruno.findViewById(R.id.textViewNumLikes);
        // The current counts are read first, so the expected updates are relative to them and not
        // tied to the seeded numbers.
        final int n = Integer.parseInt(likes.getText().toString());
        final int c = Integer.parseInt(((TextView) bruno.findViewById(R.id.textViewNumComments)).getText().toString());
        bruno.findViewById(R.id.likeLayout).performClick();
        // The server record and the on-screen count are updated separately, so each is waited for
        // on its own.
        Screen.waitFor("the story event update", () -> storyEventUpdates().endsWith(update("100002_1", "facebook", n + 1, c, true)));
        Screen.waitFor("the like counted", () -> likes.getText().toString().equals("" + (n + 1)));
        assertNotNull(((ImageView) bruno.findViewById(R.id.imageViewLike)).getColorFilter());

        card(grid, "Bruno Costa").findViewById(R.id.likeLayout).performClick(); // and taken back
        Screen.waitFor("the unlike's update", () -> storyEventUpdates().endsWith(update("100002_1", "facebook", n, c, false)));
        assertEquals("" + n, ((TextView) card(grid, "Bruno Costa").findViewById(R.id.textViewNumLikes)).getText().toString());
        assertNull(((ImageView) card(grid, "Bruno Costa").findViewById(R.id.imageViewLike)).getColorFilter());
    }

    @Test
    public void aStoryShowsItsCommentsAndLikesFromTheNetworkAndTakesACommentAndALike() throws Exception {
        final ActionBarActivity main = PlacesTest.main("Facebook", "Instagram");
        final ViewGroup grid = stories(main);
        // Taken before the story opens and compared at the end, so that cards rebound on return
        // are shown not to start another loader thread.
        final long loaders = photoLoaders();
        card(grid, "Bruno Costa").findViewById(R.id.front).performClick();
        final Activity story = Screen.open(main);
        assertTrue(story instanceof StoryActivity);
        final ViewGroup comments = (ViewGroup) story.findViewById(R.id.commentsList);
        final TextView likes = (TextView) story.findViewById(R.id.textViewNumLikes);
        // The first comment must be the seeded one: author, a time line ending in "ago", its text,
        // then anything, since (?s) lets the dot match newlines.
        Screen.waitFor("the comments from Facebook", () -> Screen.text(comments).matches("Carla Mendes\n.* ago\nSave me one!\n(?s).*"));
        // c is the number of comment rows shown and must match the comment count text.
        final int c = comments.getChildCount(), n = Integer.parseInt(likes.getText().toString());
        assertEquals("" + c, ((TextView) story.findViewById(R.id.textViewNumComments)).getText().toString());
        final TextView whoWasHere = (TextView) story.findViewById(R.id.textViewNumFriends); // on the card's back
        Screen.waitFor("who was there", () -> "You and one friend were here".contentEquals(whoWasHere.getText()));

        ((EditText) story.findViewById(R.id.editTextComment)).setText("On my way");
        story.findViewById(R.id.buttonCommentSend).performClick();
        Screen.waitFor("the comment added", () -> comments.getChildCount() == c + 1);
        assertTrue(Screen.text(comments.getChildAt(c)).matches("Ana Lima\n.* ago\nOn my way\n"));
        // Reading the story back from the network's graph endpoint shows that the posted comment
        // reached it.
        assertTrue(IOUtils.toString(new URL("https://graph.facebook.com/v2.3/100002_1?access_token=fb-ana"), "UTF-8").contains("On my way"));

        story.findViewById(R.id.likeLayout).performClick();
        Screen.waitFor("the like counted", () -> likes.getText().toString().equals("" + (n + 1)));
        assertNotNull(((ImageView) story.findViewById(R.id.imageViewLike)).getColorFilter());
        // The like's update carries c + 1 comments because the comment just posted is counted.
        Screen.waitFor("the story event update", () -> storyEventUpdates().endsWith(update("100002_1", "facebook", n + 1, c + 1, true)));

        story.onBackPressed();
        Screen.back(story, main);
        View bruno = card(grid, "Bruno Costa");
        assertEquals("" + (n + 1), ((TextView) bruno.findViewById(R.id.textViewNumLikes)).getText().toString());
        assertEquals("" + (c + 1), ((TextView) bruno.findViewById(R.id.textViewNumComments)).getText().toString());
        // The server process lasts for the whole JVM, so the like is undone to leave the story as
        // later tests expect it.
        bruno.findViewById(R.id.likeLayout).performClick(); // the seed's like state again
        Screen.waitFor("the unlike's update", () -> storyEventUpdates().endsWith(update("100002_1", "facebook", n, c + 1, false)));
        assertEquals("the cards bound anew take the same image loader", loaders, photoLoaders());
    }

    @Test
    public void aLinkedInStoryShowsTheCommentsOfAuthorsWithoutAPicture() throws Exception {
        PushTest.loggedIn("LinkedIn");
        PushTest.push(PushTest.story("n-li", "li-diogo", "UPDATE-diogo-1"));
        final Activity story = tap(PushTest.shown(1).contentIntent);
        final ViewGroup comments = (ViewGroup) story.findViewById(R.id.commentsList);
        // LinkedIn comments here have any second line, not one ending in "ago".
        Screen.waitFor("the comments from LinkedIn", () -> Screen.text(comments).matches("Rui Alves\n.*\nGreat talk\n"));
    }

    private static int hits(String category) {
        int count = 0;
        // Counts the analytics hits sent so far whose event category matches.
        for (Map<String, String> hit : GoogleAnalytics.getInstance(App.CONTEXT).newTracker(App.CONTEXT.getString(R.string.ga_trackingId)).getSentHits())
            if (category.equals(hit.get("&ec"))) count++;
        return count;
    }

    /** The activity a notification starts, as the system starts it when the notification or its action is tapped. */
    private static Activity tap(PendingIntent tapped) throws Exception {
        // The PendingIntent holds a stack of intents; the last one is the activity that ends up in
        // front, so only it is launched.
        Intent[] stack = Shadows.shadowOf(tapped).getSavedIntents();
        return Screen.launch(stack[stack.length - 1]);
    }

    /** The push of a story notification for Carla's Instagram picture (which the user likes) at the place, once it is shown. */
    private static Notification storyNotification(String place) throws Exception {
        return storyNotification(place, "500003_1");
    }

    private static Notification storyNotification(String place, String story) throws Exception {
        // The story's time is set 3500 seconds in the past, and place is spliced in raw, so the
        // caller must pass a JSON object.
        String person = "{\"id\":\"u3\",\"cn\":\"Carla Mendes\",\"sn\":\"instagram\",\"photo\":\"https://api.instagram.com/img/64x64/carla.png\","
                + "\"storyevent\":{\"id\":\"" + story + "\",\"sn\":\"instagram\",\"ts\":" + (System.currentTimeMillis() / 1000 - 3500)
                + ",\"msg\":\"Sunset over the river\",\"actions\":[\"like\",\"comment\"],\"place\":" + place + "}}";
        // The push arrives as the messaging receive broadcast, with a notification extra holding
        // an array of one message.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("notification", "[{\"id\":\"n1\",\"msg\":{\"person\":" + person + "}}]"));
        // Waits for notification id 1, the id the later assertNull on it also relies on.
        Screen.waitFor("the story notification", () -> notifications().getNotification(1) != null);
        return notifications().getNotification(1);
    }

    private static ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) App.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aStoryNotificationsLikeKeepsALikeAndItsCommentOpensTheKeyboard() throws Exception {
        PlacesTest.main("Facebook", "Instagram");
        Notification notification = storyNotification("{\"id\":\"fb-castelo\",\"sn\":\"facebook\",\"cn\":\"Castelo de São Jorge\",\"lat\":38.7139,\"lon\":-9.1335}");
        assertEquals("Carla Mendes", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Like", notification.actions[0].title.toString());
        assertEquals("Comment", notification.actions[1].title.toString());

        // Taken before the Like action is tapped, so the comparison below shows that opening the
        // story sent no further like.
        int likesSent = hits("likeButton");
        final Activity liked = tap(notification.actions[0].actionIntent);
        final TextView likes = (TextView) liked.findViewById(R.id.textViewNumLikes);
        Screen.waitFor("the likes from Instagram", () -> likes.getText().toString().equals("2"));
        assertNotNull(((ImageView) liked.findViewById(R.id.imageViewLike)).getColorFilter());
        assertEquals(likesSent, hits("likeButton")); // neither liked again nor unliked
        // Opening the story from its action removes the notification.
        assertNull(notifications().getNotification(1));
        final TextView whoWasHere = (TextView) liked.findViewById(R.id.textViewNumFriends);
        Screen.waitFor("who was there", () -> "1 person was here".contentEquals(whoWasHere.getText())); // on the place's network
        // The liked activity is closed before the comment action opens its own.
        Screen.close(liked);

        final Activity comment = tap(notification.actions[1].actionIntent);
        final InputMethodManager keyboard = (InputMethodManager) comment.getSystemService(Context.INPUT_METHOD_SERVICE);
        Screen.waitFor("the keyboard for the comment", () -> Shadows.shadowOf(keyboard).isSoftInputVisible());
        assertTrue(comment.findViewById(R.id.editTextComment).isFocused());
    }

    @Test
    public void whereNobodyWasTheStoryDoesNotCountWhoWasThereAndAStoryGoneFromItsNetworkShowsNone() throws Exception {
        PlacesTest.main("Facebook", "Instagram");
        // a picture Instagram no longer has: its comments and likes cannot be fetched
        Notification notification = storyNotification("{\"id\":\"4sq-miradouro\",\"sn\":\"foursquare\",\"cn\":\"Miradouro\",\"lat\":38.7094,\"lon\":-9.1472}", "500003_9");
        final StoryActivity story = (StoryActivity) tap(notification.contentIntent);
        // Both the loaders for the people at the place and the network request for the missing
        // picture must finish. The idle that follows lets their results reach the views before the
        // empty values are checked.
        Screen.waitFor("the people at the place and Instagram's answer", () -> !story.getSupportLoaderManager().hasRunningLoaders()
                && Ion.getDefault(App.CONTEXT).getPendingRequestCount(App.CONTEXT) == 0);
        Screen.idle();
        assertEquals("", ((TextView) story.findViewById(R.id.textViewNumFriends)).getText().toString());
        assertEquals(0, ((ViewGroup) story.findViewById(R.id.faces)).getChildCount());
    }
}
