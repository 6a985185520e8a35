/*
 * Each test starts from main(), logged in on one network at a fixed location, opens the place
 * chooser from the toolbar menu and reads a page with page() and rows(). tap() opens the check-in
 * screen for a place, where tag(), photo() and checkIn() fill it in and publish it. checkIn
 * returns the StoryEvent handed to the own storyline. The results are then read back from each
 * network's and FacesIn's endpoints through PushTest.server, from notifications and toasts, and
 * from the own storyline via storyline().
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.checkin.CheckinAtPlaceActivity;
import com.obvelin.facesin.checkin.CheckinPlacesActivity;
import com.obvelin.facesin.checkin.CheckinPlacesNearbyFragment;
import com.obvelin.facesin.checkin.CheckinPlacesRecentFragment;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.social.FoursquareSession;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The check-in place chooser (nearby, recent, search) and the check-in at a place, from the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CheckinTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    /** The main screen, logged in with the network, at Café A Brasileira in Lisbon, once the "me" person is known. */
    private static Activity main(String network) throws Exception {
        final FragmentActivity main = (FragmentActivity) Screen.mainScreen(network);
        Screen.locate(38.7107, -9.1424);
        // The faces fragment in main_content marks the main screen as ready.
        Screen.waitFor("the faces screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) != null);
        // The me person must be known, because storyline() opens the own storyline with it.
        Screen.waitFor("the me person", () -> FacesInHttpClient.getMePerson() != null);
        return main;
    }

    /** The check-in place chooser, from the main screen's menu. */
    private static Activity chooser(Activity main) throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_checkin, 0);
        return Screen.open(main);
    }

    /** The list of the chooser's page, once places (the first network's) are in. */
    private static ListView page(Activity chooser, Class<?> type) throws Exception {
        // The first fragment of the requested class is used; when the chooser has none, the loop
        // ends in an AssertionError.
        for (Fragment f : ((FragmentActivity) chooser).getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) {
                final View loading = f.getView().findViewById(R.id.loadingContent);
                // The page counts as loaded once its loadingContent view is GONE.
                Screen.waitFor(type.getSimpleName() + "'s places", () -> loading.getVisibility() == View.GONE);
                return (ListView) f.getView().findViewById(R.id.content);
            }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Each row as shown: the place, its distance, and (not shown in words: an icon) its network. */
    private static List<String> rows(final ListView list) throws Exception {
        // Every item must have a laid-out child, since each row's text is read from its view; the
        // child index is the position minus the first visible position.
        Screen.waitFor("the rows on screen", () -> list.getChildCount() == list.getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Place place = (Place) list.getItemAtPosition(i);
            // Newlines become spaces and the network name is appended: a row reading "Place\n0
            // m\n" on Facebook gives "Place 0 m facebook".
            rows.add(Screen.text(list.getChildAt(i - list.getFirstVisiblePosition())).replace('\n', ' ') + place.sn);
        }
        return rows;
    }

    /** Taps the place's row and gives the check-in screen it opens. */
    private static Activity tap(Activity chooser, final ListView list, final String place) throws Exception {
        // A one-element array lets the lambda record the row; when several rows match, the last
        // one wins.
        final int[] row = {-1};
        // Waits until a row with that place name exists and has a view on screen, so the click
        // below has a child to press.
        Screen.waitFor(place + "'s row", () -> {
            for (int i = 0; i < list.getCount(); i++)
                if (place.equals(((Place) list.getItemAtPosition(i)).cn) && list.getChildAt(i - list.getFirstVisiblePosition()) != null) row[0] = i;
            return row[0] >= 0;
        });
        list.getChildAt(row[0] - list.getFirstVisiblePosition()).performClick();
        return Screen.open(chooser);
    }

    /** Picks the friends on the network's friend picker that "who is with you?" opens; they show under it. */
    private static void tag(Activity at, final String... friends) throws Exception {
        at.findViewById(R.id.checkinWhoIsWithYouLayout).performClick();
        Activity pick = Screen.open(at);
        final ListView list = (ListView) pick.findViewById(android.R.id.list);
        // The last friend's name appearing means the list has loaded.
        Screen.waitFor("the friends' rows", () -> Screen.text(list).contains(friends[friends.length - 1]));
        // Only rows that have a view are searched, and a row is clicked when its text starts with
        // the friend's name; a friend below the shown rows is not picked.
        for (String friend : friends)
            for (int i = 0; i < list.getChildCount(); i++)
                if (Screen.text(list.getChildAt(i)).startsWith(friend)) list.getChildAt(i).performClick();
        pick.findViewById(R.id.done).performClick();
        Screen.back(pick, at);
        final View faces = at.findViewById(R.id.checkinWhoIsWithYouFaces);
        // The chips show the names in the order given, each followed by a newline: two friends
        // give "A\nB\n".
        Screen.waitFor("the tagged friends under \"who is with you?\"", () -> Screen.text(faces).equals(String.join("\n", friends) + "\n"));
    }

    /** A picture in the gallery (one the test puts there). */
    private static File gallery() throws Exception {
        File gallery = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(gallery)) {
            // A 640 by 480 JPEG at quality 90, written into the app's cache directory so the app
            // can read it back through a file URI.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return gallery;
    }

    /** Chooses a photo from the gallery and waits for its preview. */
    private static void photo(Activity at) throws Exception {
        File gallery = gallery();
        at.findViewById(R.id.checkinChoosePicture).performClick();
        // Clicks the second item of the picture dialog; the assertion below checks that it asks
        // for content with ACTION_GET_CONTENT.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent choose = Shadows.shadowOf(at).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        // The gallery's answer is fed back as a successful result carrying the file's URI.
        Shadows.shadowOf(at).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        final View remove = at.findViewById(R.id.checkinPictureClose);
        // The close button on the picture becomes visible once the preview is there.
        Screen.waitFor("the picture", () -> remove.getVisibility() == View.VISIBLE);
    }

    /** Checks in and gives the new story event the app hands to the own storyline it opens. */
    private static StoryEvent checkIn(final Activity at) throws Exception {
        at.findViewById(R.id.checkinCheckinButton).performClick();
        Screen.waitFor("the check-in to be published", at::isFinishing);
        // The own storyline intent is taken from the application's started-activity queue and must
        // target PersonStoriesActivity; its EXTRA_NEW_EVENT extra is the event returned.
        Intent own = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PersonStoriesActivity.class.getName(), own.getComponent().getClassName());
        return (StoryEvent) own.getSerializableExtra("EXTRA_NEW_EVENT");
    }

    /** The own storyline (as the check-in opens it) once its newest card is the check-in's. */
    private static String storyline(StoryEvent event) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonStoriesActivity.class);
        intent.putExtra("EXTRA_PERSON", FacesInHttpClient.getMePerson());
        final Activity own = Screen.launch(intent);
        // The card is recognised by the place's name, so the wait ends once the storyline holds a
        // card for that place.
        Screen.waitFor("the new card", () -> Screen.text(own).contains(event.place.cn));
        return Screen.text(own);
    }

    /** Waits for POST checkin: the FacesIn API keeps the own story event the app sent, with its photo's URL. */
    private static void landed(final StoryEvent event) throws Exception {
        // Polled until the person endpoint lists a story event with the event's id whose photo
        // equals the event's photo; while the event is not yet listed, the wait goes on.
        Screen.waitFor("the check-in on FacesIn", () -> {
            for (JsonElement e : PushTest.server("https://api.nearbyapp.example/person", "{\"id\":\"u1\",\"storyevents\":true,\"sns\":[\"facebook\",\"linkedin\"]}")
                    .getAsJsonObject().getAsJsonArray("storyevents"))
                if (e.getAsJsonObject().get("id").getAsString().equals(event.id)) return event.photo.equals(e.getAsJsonObject().get("photo").getAsString());
            return false;
        });
    }

    @Test
    public void theChooserOffersThePlacesAroundOnEachNetworkTheOwnRecentOnesAndSearch() throws Exception {
        Activity main = main("Facebook");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_my_networks, 0);
        // Foursquare is added from the my-networks screen, so the chooser then shows places from
        // both networks.
        Activity networks = Screen.open(main);
        Screen.logIn(networks, "Foursquare");
        networks.findViewById(R.id.finish).performClick();
        Screen.back(networks, main);

        Activity chooser = chooser(main);
        // each network's places within 5 km, nearest first (Time Out Market is on Foursquare only)
        final ListView list = page(chooser, CheckinPlacesNearbyFragment.class);
        // Seven rows: three places found on both networks and one on Foursquare only.
        Screen.waitFor("both networks' places", () -> list.getCount() == 7);
        List<String> nearby = rows(list);
        // Compared as sets, since rows from the two networks at the same distance have no fixed
        // order. One place shows 851 m on Facebook and 850 m on Foursquare, so each row's distance
        // is worked out from its own network's position.
        assertEquals(new TreeSet<>(Arrays.asList("Café A Brasileira 0 m facebook", "Café A Brasileira 0 m foursquare",
                "Time Out Market 520 m foursquare", "Castelo de São Jorge 851 m facebook", "Castelo de São Jorge 850 m foursquare",
                "LX Factory 3.2 km facebook", "LX Factory 3.2 km foursquare")), new TreeSet<>(nearby));
        // Order is checked only at the ends: nearest first, farthest last.
        assertTrue(nearby.get(0).startsWith("Café A Brasileira") && nearby.get(6).startsWith("LX Factory"));

        // the places of the own check-ins, not the own nearby-awareness position (at Café A Brasileira)
        List<String> recent = rows(page(chooser, CheckinPlacesRecentFragment.class));
        assertTrue(recent.toString(), recent.contains("LX Factory 3.2 km facebook"));
        // No row carries the network name "nearby", so the own nearby-awareness position is not
        // listed as a place.
        for (String row : recent) assertFalse(row, row.endsWith("nearby"));

        MenuItem search = ((Toolbar) chooser.findViewById(R.id.toolbar)).getMenu().getItem(0);
        search.expandActionView();
        final SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("lx", false);
        // The suggestions cursor is polled until its first row has column 2 set; column 3 then
        // holds the place's name.
        Screen.waitFor("the places found", () -> ((Cursor) searchView.getSuggestionsAdapter().getItem(0)).getString(2) != null);
        assertEquals("LX Factory", ((Cursor) searchView.getSuggestionsAdapter().getItem(0)).getString(3));
        ((CheckinPlacesActivity) chooser).onSuggestionClick(0);
        // onSuggestionClick(0) was called directly, and it opens the check-in screen for the found
        // place.
        Activity at = Screen.open(chooser);
        assertTrue(at instanceof CheckinAtPlaceActivity);
        assertEquals("LX Factory", ((TextView) at.findViewById(R.id.textViewPlaceTitle)).getText().toString());
    }

    @Test
    public void aMessageTwoFriendsAndAPhotoGoOutOnFacebookAndComeBackOnTheOwnStoryline() throws Exception {
        Activity chooser = chooser(main("Facebook"));
        Activity at = tap(chooser, page(chooser, CheckinPlacesNearbyFragment.class), "Café A Brasileira");
        ((EditText) at.findViewById(R.id.editTextCheckinMessage)).setText("Coffee time");
        // The two friends are tagged after the message is typed, so the story reads the message
        // followed by "with" and both names.
        tag(at, "Bruno Costa", "Carla Mendes");

        photo(at);
        StoryEvent event = checkIn(at);
        // the post on Facebook: a photo at the place, tagged, in the user's locations
        JsonObject post = null;
        // The post is found among the user's Graph API locations by the story event's id; its
        // place id and its picture's content type are then checked.
        for (JsonElement e : PushTest.server("https://graph.facebook.com/v2.3/me/locations?access_token=fb-ana", null).getAsJsonObject().getAsJsonArray("data"))
            if (e.getAsJsonObject().get("id").getAsString().equals(event.id)) post = e.getAsJsonObject();
        assertEquals("fb-brasileira", post.getAsJsonObject("place").get("id").getAsString());
        assertEquals("image/jpeg", new URL("https://graph.facebook.com/v2.3/" + event.id + "/picture").openConnection().getContentType());
        landed(event);

        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload notification, read by its id, is polled until its text reports completion. It
        // must then have no progress bar, not be ongoing, and open PersonStoriesActivity when
        // tapped.
        Screen.waitFor("the upload's end", () -> "Check-in completed successfully.".equals(
                String.valueOf(Shadows.shadowOf(notifications).getNotification(3).extras.get(Notification.EXTRA_TEXT))));
        Notification done = Shadows.shadowOf(notifications).getNotification(3);
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(PersonStoriesActivity.class.getName(), Shadows.shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

        String card = storyline(event);
        // The card shows the message, " - with " and the names joined by "and", then the place on
        // the next line.
        assertTrue(card, card.contains("Coffee time - with Bruno Costa and Carla Mendes\nCafé A Brasileira\n"));
    }

    @Test
    public void onFoursquareTheShoutNamesTheTaggedFriendsOnceAndARevokedTokenPostsNothing() throws Exception {
        Activity chooser = chooser(main("Foursquare"));
        ListView nearby = page(chooser, CheckinPlacesNearbyFragment.class);
        Activity at = tap(chooser, nearby, "Time Out Market");
        tag(at, "Bruno Costa", "Filipe Neves");
        photo(at);
        // First tap, with no message yet. The second tap comes inside checkIn, after the message
        // is set, while the first is still being processed.
        at.findViewById(R.id.checkinCheckinButton).performClick();
        // tapped again, with a message, while the check-in is on its way: refused, the check-in keeps its own text
        ((EditText) at.findViewById(R.id.editTextCheckinMessage)).setText("Lunch");
        StoryEvent event = checkIn(at);
        // That second tap is refused with a toast, and the event keeps the first tap's text: only
        // the tagged names.
        assertEquals("Another check-in is still being processed, please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals("With Bruno Costa and Filipe Neves", event.msg);
        // the photo, added to the check-in, is among the venue's photos
        JsonObject photo = PushTest.server("https://api.ixtaren.com/v2/venues/4sq-timeout/photos?oauth_token=fs-ana", null).getAsJsonObject()
                .getAsJsonObject("response").getAsJsonObject("photos").getAsJsonArray("items").get(0).getAsJsonObject();
        // The venue photo's URL is rebuilt from its prefix, the size 500x500 and its suffix, and
        // must equal the event's photo.
        assertEquals(event.photo, photo.get("prefix").getAsString() + "500x500" + photo.get("suffix").getAsString());
        String card = storyline(event);
        assertTrue(card, card.contains("With Bruno Costa and Filipe Neves\nTime Out Market\n"));
        // indexOf equal to lastIndexOf means the second friend's name appears only once in the
        // card.
        assertEquals(card, card.indexOf("Filipe Neves"), card.lastIndexOf("Filipe Neves"));
        JsonObject checkins = PushTest.server("https://api.ixtaren.com/v2/users/self/checkins?oauth_token=fs-ana", null).getAsJsonObject()
                .getAsJsonObject("response").getAsJsonObject("checkins");
        JsonObject latest = checkins.getAsJsonArray("items").get(0).getAsJsonObject();
        // The newest check-in, first in the list, is the event, with the names as its shout.
        assertEquals(event.id, latest.get("id").getAsString());
        assertEquals("With Bruno Costa and Filipe Neves", latest.get("shout").getAsString());

        // the user has since revoked the app's access on Foursquare: the check-in is refused and nothing is posted
        at = tap(chooser, nearby, "Time Out Market");
        // The saved Foursquare token is replaced with "fs-revoked" before the tap.
        FoursquareSession.saveToken(at, "fs-revoked");
        ((EditText) at.findViewById(R.id.editTextCheckinMessage)).setText("Lunch");
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The started-activity queue was just drained, so the null check below sees only what this
        // tap starts.
        at.findViewById(R.id.checkinCheckinButton).performClick();
        Screen.waitFor("the refusal", () -> "OAuth token invalid or revoked.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(at.isFinishing());
        // The progress dialog is gone, and the screen stays open for another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "Checking-in..."
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The check-in count read before the revoked tap must be unchanged.
        assertEquals(checkins.get("count"), PushTest.server("https://api.ixtaren.com/v2/users/self/checkins?oauth_token=fs-ana", null)
                .getAsJsonObject().getAsJsonObject("response").getAsJsonObject("checkins").get("count"));
    }

    @Test
    public void onLinkedInAnUntaggedCheckinSharesItsCardWithThePhotoPutInStorage() throws Exception {
        Activity chooser = chooser(main("LinkedIn"));
        Activity at = tap(chooser, page(chooser, CheckinPlacesNearbyFragment.class), "Time Out Market");
        ((EditText) at.findViewById(R.id.editTextCheckinMessage)).setText("Sunset");
        photo(at);
        final StoryEvent event = checkIn(at);
        assertEquals("Sunset", event.msg);
        // the share on LinkedIn, the photo in storage (put there by the upload job) and the card
        assertEquals(0, PushTest.server("https://api.linkedin.com/v1/people/~/network/updates/key=" + event.id + "/likes?oauth2_access_token=li-ana", null)
                .getAsJsonObject().get("_total").getAsInt());
        assertTrue(event.photo, event.photo.startsWith("https://facesin-photos.s3.amazonaws.com/"));
        // The photo URL is polled until it serves a JPEG, which the upload job puts there.
        Screen.waitFor("the photo in storage", () -> "image/jpeg".equals(new URL(event.photo).openConnection().getContentType()));
        JsonElement cards = PushTest.records().get("cards");
        // The last record under "cards" is the newest shared card; its storyevent must carry the
        // same photo and message.
        JsonObject card = cards.getAsJsonArray().get(cards.getAsJsonArray().size() - 1).getAsJsonObject().getAsJsonObject("storyevent");
        assertEquals(event.photo, card.get("photo").getAsString());
        assertEquals("Sunset", card.get("msg").getAsString());

        landed(event);
        String own = storyline(event);
        assertTrue(own, own.contains("Sunset\nTime Out Market\n"));
    }

    /** The chip of the tagged friend under "who is with you?". */
    private static View chip(Activity at, String friend) {
        ArrayList<View> found = new ArrayList<>();
        at.findViewById(R.id.checkinWhoIsWithYouFaces).findViewsWithText(found, friend, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first view under the faces strip whose text matches the friend; get(0)
        // throws IndexOutOfBoundsException when there is none.
        return found.get(0);
    }

    @Test
    public void taggedFriendsStayTaggedWhenThePickerIsLeftAndGoWithTheirChipTappedEvenTwice() throws Exception {
        Activity chooser = chooser(main("Foursquare"));
        Activity at = tap(chooser, page(chooser, CheckinPlacesNearbyFragment.class), "Time Out Market");
        tag(at, "Bruno Costa");
        View chip = chip(at, "Bruno Costa");
        chip.performClick();
        // Both taps land before the fade ends. Once Screen.display has run with 600, the faces
        // strip is GONE, leaving no tagged friend.
        chip.performClick(); // before it has faded
        Screen.display(at, 600);
        assertEquals(View.GONE, at.findViewById(R.id.checkinWhoIsWithYouFaces).getVisibility());

        // Both friends are tagged again, then the picker is opened and left with Up, and the
        // check-in still names both.
        tag(at, "Bruno Costa", "Filipe Neves");
        at.findViewById(R.id.checkinWhoIsWithYouLayout).performClick();
        Activity pick = Screen.open(at);
        Shadows.shadowOf(pick).clickMenuItem(android.R.id.home); // up: the picker is left as it was
        Screen.back(pick, at);
        assertEquals("With Bruno Costa and Filipe Neves", checkIn(at).msg);
    }

    @Test
    public void aSharedPictureTakenOffStaysOffWhenTheScreenTurns() throws Exception {
        main("Facebook");
        // An image shared to the app with ACTION_SEND and a stream extra opens the chooser
        // directly, and the picture comes along to the check-in screen.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), CheckinPlacesActivity.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gallery()));
        Activity chooser = Screen.launch(share);
        Activity at = tap(chooser, page(chooser, CheckinPlacesNearbyFragment.class), "Café A Brasileira");
        final View remove = at.findViewById(R.id.checkinPictureClose);
        Screen.waitFor("the shared picture", () -> remove.getVisibility() == View.VISIBLE);
        remove.performClick();
        // Dialogs shown so far are counted, so that recreation can be checked for a new loading
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        at.recreate(); // the screen turns
        at = Screen.recreated(at);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no "Loading and converting picture..." again
        // The removed picture's close button stays GONE on the recreated screen.
        assertEquals(View.GONE, at.findViewById(R.id.checkinPictureClose).getVisibility());
    }
}
