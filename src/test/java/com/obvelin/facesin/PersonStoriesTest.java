/*
 * Robolectric tests for a person's storyline, reached by tapping a face tile on the main screen or
 * launched by an intent as a notification would. The helpers chain: storyline waits for the tile,
 * opened clicks it and takes the started activity from Screen.open, and loaded waits until the
 * spinner is gone and the list shows. Each test drives menus, bars, popups and forms, and checks
 * the effect both on screen and on the server, read back with onServer and PushTest.records. The
 * user acting is u1 throughout.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.gcm.GcmRegister;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A person's storyline (stories, share bar, vibe, favourite, LinkedIn message, unfollow) and its friend check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PersonStoriesTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** Taps the face tile of that name on the main screen's faces grid: the person's storyline, once loaded. */
    static Activity storyline(final Activity main, final String name) throws Exception {
        // The tile is awaited first because tile() returns -1 until the grid has a visible Person
        // of that name; only then is it clicked and the stories awaited.
        Screen.waitFor(name + "'s face tile", () -> tile(main, name) >= 0);
        return loaded(opened(main, name));
    }

    /** Taps the face tile of that name, which is on the faces grid: the person's storyline as it comes up. */
    private static Activity opened(Activity main, String name) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.faces_gridView);
        int at = tile(main, name);
        // performItemClick needs the child view for position at, and GridView children are counted
        // from the first visible position; for example, tile 7 with first visible 4 is child 3.
        // The position is passed as both position and id.
        grid.performItemClick(grid.getChildAt(at - grid.getFirstVisiblePosition()), at, at);
        return Screen.open(main);
    }

    private static int tile(Activity main, String name) {
        GridView grid = (GridView) main.findViewById(R.id.faces_gridView);
        // -1 when the grid is not inflated yet. Items that are not a Person are skipped, and a
        // match whose child view is not laid out counts as absent because it could not be clicked;
        // the first match wins.
        if (grid == null) return -1;
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            if (item instanceof Person && name.equals(((Person) item).cn) && grid.getChildAt(i - grid.getFirstVisiblePosition()) != null) return i;
        }
        return -1;
    }

    /** The storyline once its stories are in and the spinner is gone. */
    static Activity loaded(final Activity story) throws Exception {
        // Both must hold: the loading view is not visible and the list is visible. A storyline
        // whose list stays hidden never satisfies this.
        Screen.waitFor("the storyline to load", () -> story.findViewById(R.id.loadingContent).getVisibility() != View.VISIBLE
                && story.findViewById(R.id.personStoryLineListView).getVisibility() == View.VISIBLE);
        return story;
    }

    /** A finger's single tap (down, up, then no second tap). */
    static void tap(View view) throws Exception {
        while (Shadows.shadowOf((Activity) view.getContext()).getNextStartedActivity() != null) ;
        // The loop above drains already-started activities, so the wait below sees only what this
        // tap starts. The down and up share coordinates 5,5, and the up comes 50 ms later; if
        // nothing is started, the wait does not succeed.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Screen.waitFor("the tap to be confirmed", () -> Shadows.shadowOf((Activity) view.getContext()).peekNextStartedActivity() != null);
    }

    /** The person as the server answers it to the user now (favourite, follow). */
    static Person onServer(String id) throws Exception {
        // A client built from the app's GCM registration id fetches the person's stories as the
        // server answers them for that id. Callers read its favorite and follow fields.
        return new FacesInHttpClient(GcmRegister.getInstance(RuntimeEnvironment.getApplication()).getRegId()).getStories(id, null);
    }

    @Test
    public void aFaceTileOpensTheStorylineWhereVibeFavouriteMessageShareAndUnfollowReachTheServer() throws Exception {
        final Activity main = Screen.mainScreen("LinkedIn");
        Screen.locate(38.7107, -9.1424);
        final Activity story = storyline(main, "Diogo Santos");
        assertEquals("Diogo Santos", ((Toolbar) story.findViewById(R.id.toolbar)).getTitle());
        String cards = Screen.text(story.findViewById(R.id.personStoryLineListView));
        // Screen.text joins the card texts with newlines, so a story title followed by its place
        // is expected.
        assertTrue(cards, cards.contains("Talk on bridges\nLX Factory\n"));

        // Diogo does not use the app: the bar offers to share it with him
        final TextView bar = (TextView) story.findViewById(R.id.tvCurrentLocation);
        Screen.waitFor("the share bar", () -> "Share FacesIn with Diogo Santos".equals(bar.getText().toString()));
        story.findViewById(R.id.currentLocation).performClick();
        // The started intent carries the real share in EXTRA_INTENT, as Intent.createChooser
        // builds it, so the test unwraps it before checking the action and subject.
        Intent share = Shadows.shadowOf(story).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try FacesIn", share.getStringExtra(Intent.EXTRA_SUBJECT));

        Screen.menu(story, R.id.action_vibe);
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Diogo does not use FacesIn yet. Invite Diogo so you can send vibes to each other.",
                Shadows.shadowOf(invite).getMessage().toString());
        // The vibe reaches the server even for someone who is offered an invite: u4's vibedBy must
        // be exactly ["u1"] while the dialog is still open, and it is dismissed only afterwards.
        Screen.waitFor("the vibe on the server", () -> PushTest.records().getAsJsonObject("users").getAsJsonObject("u4")
                .getAsJsonArray("vibedBy").toString().equals("[\"u1\"]"));
        invite.dismiss();

        Screen.menu(story, R.id.action_favorite);
        Screen.waitFor("the favourite on the server", () -> onServer("u4").favorite);

        assertTrue(((Toolbar) story.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_linkedin_message).isVisible());
        Screen.menu(story, R.id.action_linkedin_message);
        final Activity compose = Screen.open(story);
        ((EditText) compose.findViewById(R.id.inviteSubject)).setText("Bridges");
        ((EditText) compose.findViewById(R.id.inviteMessage)).setText("Loved your talk");
        compose.findViewById(R.id.inviteTextNext).performClick();
        // A second send while the first is in progress; the count of "Bridges" at the end of the
        // test proves that only one message was stored.
        Shadows.shadowOf(compose).clickMenuItem(R.id.action_send_linkedin_message); // Send again while it goes
        Screen.waitFor("the message to be sent", compose::isFinishing);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        Screen.back(compose, story);
        JsonArray messages = PushTest.records().getAsJsonArray("messages");
        // The last entry in messages is taken as the one just sent.
        JsonObject sent = messages.get(messages.size() - 1).getAsJsonObject();
        assertEquals("u1", sent.get("from").getAsString());
        // mailbox is itself a JSON string inside the record, so it is parsed again before the
        // recipient path and subject are read.
        JsonObject mail = new JsonParser().parse(sent.get("mailbox").getAsString()).getAsJsonObject();
        assertEquals("/people/li-diogo", mail.getAsJsonObject("recipients").getAsJsonArray("values").get(0)
                .getAsJsonObject().getAsJsonObject("person").get("_path").getAsString());
        assertEquals("Bridges", mail.get("subject").getAsString());

        // Ana follows Bruno (as from an event's attendees); his storyline lets her unfollow him
        Screen.back(story, main);
        // The follow is set on the server directly, not through the UI, before the storyline is
        // opened; the bar must then say that the user is following.
        new FacesInHttpClient(GcmRegister.getInstance(main).getRegId()).setFollowPerson(onServer("u2"), true);
        final Activity bruno = storyline(main, "Bruno Costa");
        final TextView following = (TextView) bruno.findViewById(R.id.tvCurrentLocation);
        Screen.waitFor("the following bar", () -> "You are following Bruno Costa".equals(following.getText().toString()));
        bruno.findViewById(R.id.nawOverflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the unfollow item.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.unfollow));
        assertTrue(bruno.isFinishing());
        // Unfollow finishes the storyline with a result whose unfollow extra is true, and the
        // server must then report follow as false.
        assertTrue(Shadows.shadowOf(bruno).getResultIntent().getBooleanExtra("unfollow", false));
        Screen.waitFor("the unfollow on the server", () -> !onServer("u2").follow);
        // split on "Bridges" gives n + 1 pieces for n occurrences, so one message gives 2 pieces
        // and a count of 1. The array text ends in "]", so no trailing empty piece is dropped.
        assertEquals(1, PushTest.records().getAsJsonArray("messages").toString().split("Bridges").length - 1); // sent once
    }

    @Test
    public void aFacebookMessageGoesToTheFacebookFaceAndAnIncompleteOrRefusedLinkedInMessageKeepsTheForm() throws Exception {
        Activity main = Screen.mainScreen("Twitter");
        Screen.locate(38.7107, -9.1424);
        Activity story = storyline(main, "Bruno Costa");
        while (Shadows.shadowOf(story).getNextStartedActivity() != null) ;
        // The queue was drained just above, so the next started activity is the one this action
        // starts; its data is the fb messaging URI with u2's Facebook id.
        Screen.menu(story, R.id.action_facebook_message);
        assertEquals("fb://messaging/100002", Shadows.shadowOf(story).getNextStartedActivity().getDataString());

        Screen.menu(story, R.id.action_linkedin_message);
        Activity compose = Screen.open(story);
        EditText subject = (EditText) compose.findViewById(R.id.inviteSubject), body = (EditText) compose.findViewById(R.id.inviteMessage);
        // Each try leaves one field empty, and the toast names it: {"", "Coffee?"} gives "The
        // subject is empty", and {"Coffee", ""} gives "The message is empty".
        String[][] tries = {{"", "Coffee?"}, {"Coffee", ""}};
        for (String[] form : tries) {
            subject.setText(form[0]);
            body.setText(form[1]);
            compose.findViewById(R.id.inviteTextNext).performClick();
            assertEquals(form[0].isEmpty() ? "The subject is empty" : "The message is empty", ShadowToast.getTextOfLatestToast());
        }
        // LinkedIn is not logged in here: LinkedIn refuses the message
        body.setText("Coffee at ten?");
        compose.findViewById(R.id.inviteTextNext).performClick();
        // A complete form shows the progress view while sending; after the refusal the content is
        // shown again with the text kept and the activity still open.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.progress).getVisibility());
        Screen.waitFor("the refusal", () -> "Error sending the message".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, compose.findViewById(R.id.content).getVisibility());
        assertEquals("Coffee at ten?", body.getText().toString());
        assertFalse(compose.isFinishing());
        compose.recreate(); // the device is turned: the form, not the progress
        // Screen.recreated yields the new instance; the old references to the form's views are not
        // used again.
        compose = Screen.recreated(compose);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, compose.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aVibeSentOfflineIsSentOnceTheConnectionIsBack() throws Exception {
        Activity main = Screen.mainScreen("Twitter");
        Screen.locate(38.7107, -9.1424);
        Activity story = storyline(main, "Bruno Costa");
        Screen.connected(false);
        Screen.menu(story, R.id.action_vibe);
        assertEquals("The vibe will be sent once a connection is available", ShadowToast.getTextOfLatestToast());
        // Offline, the vibe is only queued, and u2's vibedBy stays empty on the server.
        assertEquals("[]", PushTest.records().getAsJsonObject("users").getAsJsonObject("u2").getAsJsonArray("vibedBy").toString());

        Screen.connected(true);
        // Reconnecting alone sends the queued vibe; there is no second tap.
        Screen.waitFor("the vibe on the server", () -> PushTest.records().getAsJsonObject("users").getAsJsonObject("u2")
                .getAsJsonArray("vibedBy").toString().equals("[\"u1\"]"));
        Screen.menu(story, R.id.action_vibe);
        assertEquals("Vibe sent to Bruno Costa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVibeTappedBeforeTheStorylineHasLoadedSendsNothingAndAStorylineWithoutAPersonCloses() throws Exception {
        final Activity main = Screen.mainScreen("Twitter");
        Screen.locate(38.7107, -9.1424);
        Screen.waitFor("Bruno's face tile", () -> tile(main, "Bruno Costa") >= 0);
        final Activity story;
        // StandIn.stop() is called while the storyline opens; the finally block runs
        // StandIn.start() even if an assertion inside fails.
        StandIn.stop(); // Bruno's storyline cannot load
        try {
            story = opened(main, "Bruno Costa");
            Screen.waitFor("the retry panel", () -> story.findViewById(R.id.errorNetworkLayout).isShown());
            // A vibe tapped while the retry panel shows must not close the storyline. The later
            // check that vibedBy is exactly ["u1"], after one more vibe, shows that this tap added
            // nothing.
            Screen.menu(story, R.id.action_vibe);
            assertFalse(story.isFinishing());
        } finally {
            StandIn.start();
        }
        story.findViewById(R.id.errorNetworkRetry).performClick();
        Screen.menu(loaded(story), R.id.action_vibe);
        assertEquals("Vibe sent to Bruno Costa", ShadowToast.getTextOfLatestToast());
        Screen.waitFor("the vibe on the server", () -> PushTest.records().getAsJsonObject("users").getAsJsonObject("u2")
                .getAsJsonArray("vibedBy").toString().equals("[\"u1\"]"));

        // Launched with no EXTRA_PERSON, the storyline must finish at once.
        assertTrue(Screen.launch(new Intent(RuntimeEnvironment.getApplication(), PersonStoriesActivity.class)).isFinishing());
    }

    @Test
    public void aFollowedPersonsStorylineShowsEachOfTheirStoriesThenTheirPresentationCard() throws Exception {
        Activity main = Screen.mainScreen("Facebook");
        Screen.locate(38.7107, -9.1424);
        Screen.waitFor("the me person", () -> FacesInHttpClient.getMePerson() != null);
        new FacesInHttpClient(GcmRegister.getInstance(main).getRegId()).setFollowPerson(onServer("u2"), true);
        ListView list = (ListView) storyline(main, "Bruno Costa").findViewById(R.id.personStoryLineListView);
        StringBuilder cards = new StringBuilder();
        // Every adapter row is rendered with getView(i, null, list), not only the visible
        // children, and the rows are joined with "|" so that endsWith can prove the presentation
        // card (name, then Barista) comes last.
        for (int i = 0; i < list.getAdapter().getCount(); i++) cards.append(Screen.text(list.getAdapter().getView(i, null, list))).append("|");
        assertTrue(cards.toString(), cards.toString().contains("First espresso of the day"));
        assertTrue(cards.toString(), cards.toString().endsWith("|Bruno Costa\nBarista\n|"));
    }

    /** The storyline as a notification about someone on a network opens it. */
    private static Activity storyline(Person person, String sn) throws Exception {
        // Unlike the grid overload, this one adds EXTRA_SN for the network and does not wait for
        // the stories to load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonStoriesActivity.class);
        intent.putExtra("EXTRA_PERSON", person);
        intent.putExtra("EXTRA_SN", sn);
        return Screen.launch(intent);
    }

    @Test
    public void aStorylineWithNoStoriesOnItsNetworkAsksThatNetworkWhetherTheyAreFriends() throws Exception {
        Screen.mainScreen("Foursquare");
        Screen.waitFor("the me person", () -> FacesInHttpClient.getMePerson() != null);
        // no Foursquare check-ins of Bruno, a Foursquare friend: his (empty) list, no friend request
        Activity bruno = loaded(storyline(new Person("u2", "Bruno Costa"), "foursquare"));
        // A Foursquare friend with no check-ins gets the empty list, and the friend request stays
        // GONE.
        assertEquals(View.GONE, bruno.findViewById(R.id.addFriendLayout).getVisibility());
        // Twitter, LinkedIn, Instagram and Meetup cannot tell: the list as well
        for (String sn : new String[]{"twitter", "linkedin", "instagram", "meetup"}) {
            // Each of these networks leaves the friend request GONE as well.
            assertEquals(View.GONE, loaded(storyline(new Person("u2", "Bruno Costa"), sn)).findViewById(R.id.addFriendLayout).getVisibility());
        }

        // Gil, met on Foursquare, is no friend there: the request goes to his Foursquare id
        Activity gil = storyline(new Person("200007", "Gil Pires"), "foursquare");
        final View add = gil.findViewById(R.id.addFriendLayout);
        // For a person who is not a friend on Foursquare, the request layout becomes visible after
        // loading, so it is awaited rather than asserted at once.
        Screen.waitFor("the friend request", () -> add.getVisibility() == View.VISIBLE);
        assertEquals("You and Gil Pires are not friends yet\nAdd\n", Screen.text(add));
        add.findViewById(R.id.addFriendButtonLayout).performClick();
        Screen.waitFor("the request to be sent", () -> "Friend request sent.".equals(ShadowToast.getTextOfLatestToast()));
        JsonArray messages = PushTest.records().getAsJsonArray("messages");
        // The last message must be exactly this JSON: the request carries the id given in the
        // Person, 200007, unchanged.
        assertEquals("{\"from\":\"u1\",\"friendRequest\":\"200007\"}", messages.get(messages.size() - 1).toString());
    }
}
