/*
 * Robolectric tests for the screens reached from a storyline: the profiles list with one row per
 * network, and the picture viewer, which shows either a photo or a map of a place. They reuse
 * PersonStoriesTest's helpers to open storylines, wait for them and tap. map() takes the GoogleMap
 * out of the viewer's SupportMapFragment so that its type and camera can be asserted. The last
 * test launches both screens with intents they cannot serve and checks the error toast, the
 * pull-to-refresh and that an empty viewer closes.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.storyline.PersonScreenActivity;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** A person's profiles (one card per network) and the picture viewer (photo or map). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PicturesTest {

    @Before
    public void setUp() throws Exception {
        Screen.prepare();
    }

    static GoogleMap map(Activity picture) {
        // The activity must be a FragmentActivity holding a SupportMapFragment under R.id.map;
        // getMap is read directly, without waiting.
        return ((SupportMapFragment) ((FragmentActivity) picture).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void aStoryCardOpensTheProfilesAndThePictureViewer() throws Exception {
        Activity main = Screen.mainScreen("Instagram");
        Screen.locate(38.7107, -9.1424);
        final Activity story = PersonStoriesTest.storyline(main, "Carla Mendes");
        final ListView cards = (ListView) story.findViewById(R.id.personStoryLineListView);
        // More than one child is needed because the card used below is child 1.
        Screen.waitFor("Carla's card", () -> cards.getChildCount() > 1);
        View card = cards.getChildAt(1);
        assertTrue(Screen.text(card), Screen.text(card).contains("Sunset over the river"));

        card.findViewById(R.id.storyAuthorImage).performClick();
        final Activity profiles = Screen.open(story);
        assertTrue(profiles instanceof PersonScreenActivity);
        final ListView rows = (ListView) profiles.findViewById(R.id.personFacesListView);
        // Exactly three rows are awaited; each is rendered fresh with a null convertView and must
        // show the name, then the network, in the order Facebook, Instagram, Twitter.
        Screen.waitFor("the profiles", () -> rows.getCount() == 3);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 3; i++) shown.append(Screen.text(rows.getAdapter().getView(i, null, rows)));
        assertEquals("Carla Mendes\nView on Facebook\nCarla Mendes\nView on Instagram\nCarla Mendes\nView on Twitter\n", shown.toString());
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.personFaceViewProfile).performClick();
        // Row 1 is the Instagram row; its button opens the Instagram URL with the person's
        // Instagram id.
        assertEquals("http://instagram.com/500003", Shadows.shadowOf(profiles).getNextStartedActivity().getDataString());
        Screen.back(profiles, story);

        // the front of the card: the photo
        View front = card.findViewById(R.id.storyImage);
        PersonStoriesTest.tap(front);
        Activity photo = Screen.open(story);
        Toolbar bar = (Toolbar) photo.findViewById(R.id.toolbar);
        assertEquals("Carla Mendes", bar.getTitle());
        // The subtitle starts with the place name followed by a comma; the rest is not checked.
        assertTrue(bar.getSubtitle().toString().startsWith("Castelo de São Jorge, "));
        assertEquals("Sunset over the river", Screen.text(photo.findViewById(R.id.imageDescription)).trim());
        final ImageView picture = (ImageView) photo.findViewById(R.id.picture);
        // Both conditions are needed: a drawable is set and its progress bar is GONE; for a photo,
        // the map fragment's view stays GONE.
        Screen.waitFor("the photo", () -> picture.getDrawable() != null && photo.findViewById(R.id.progressBarPicture).getVisibility() == View.GONE);
        assertEquals(View.GONE, ((FragmentActivity) photo).getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
        Screen.back(photo, story);

        // a double tap turns the card over; its back opens the place on the map
        long t = SystemClock.uptimeMillis();
        // Two down and up pairs 150 ms apart, from the same start time, make a double tap on the
        // card front; Screen.display is then given 1000 ms before the back is checked.
        for (long at : new long[]{t, t + 150}) {
            front.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            front.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        Screen.display(story, 1000);
        assertEquals(View.VISIBLE, card.findViewById(R.id.lupaBack).getVisibility());
        PersonStoriesTest.tap(card.findViewById(R.id.lupaBack));
        Activity place = Screen.open(story);
        // From the back of the card, the viewer opens in map mode: the picture is GONE and the map
        // is a normal map.
        assertEquals(View.GONE, place.findViewById(R.id.picture).getVisibility());
        GoogleMap map = map(place);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        LatLng target = map.getCameraPosition().target;
        // The doubles are joined with a comma, so the camera target must be exactly 38.7139 and
        // -9.1335; the map view's text repeats them with a space.
        assertEquals("38.7139,-9.1335", target.latitude + "," + target.longitude);
        assertEquals("38.7139, -9.1335\n", Screen.text(place.findViewById(R.id.map)));
    }

    @Test
    public void theNearbyBarOpensTheNearbyPlaceWithAMarkerAndAFaceForThePersonAndForMe() throws Exception {
        Screen.mainScreen("Twitter");
        Screen.locate(38.7107, -9.1424);
        Screen.waitFor("the me person", () -> FacesInHttpClient.getMePerson() != null);
        // nearbyAwareness is written straight to preferences, so the question dialog is never
        // involved.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("nearbyAwareness", true).commit();
        // Bruno's storyline as a notification opens it: a person with no story of his own
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonStoriesActivity.class);
        // Only EXTRA_PERSON is put, with no EXTRA_SN.
        intent.putExtra("EXTRA_PERSON", new Person("u2", "Bruno Costa"));
        Activity story = PersonStoriesTest.loaded(Screen.launch(intent));
        TextView bar = (TextView) story.findViewById(R.id.tvCurrentLocation);
        assertTrue(bar.getText().toString(), bar.getText().toString().startsWith("Near Café A Brasileira, "));
        bar.performClick();
        Activity place = Screen.open(story);
        assertEquals("Bruno Costa", ((Toolbar) place.findViewById(R.id.toolbar)).getTitle());
        assertTrue(((Toolbar) place.findViewById(R.id.toolbar)).getSubtitle().toString().startsWith("Café A Brasileira, "));
        final ViewGroup markers = (ViewGroup) place.findViewById(R.id.map);
        // Exactly two children are awaited on the map view; their texts together read the person,
        // the place, and then the user.
        Screen.waitFor("the markers", () -> markers.getChildCount() == 2);
        assertEquals("Bruno Costa\nCafé A Brasileira\nAna Lima\n", Screen.text(markers));
        Bitmap bruno = ((BitmapDrawable) ((TextView) markers.getChildAt(0)).getCompoundDrawables()[0]).getBitmap();
        Bitmap me = ((BitmapDrawable) ((TextView) markers.getChildAt(1)).getCompoundDrawables()[0]).getBitmap();
        // each marker has a picture of its own face, not one picture painted over
        assertNotSame(bruno, me);
    }

    @Test
    public void profilesTheServerCannotGiveShowTheErrorAndAViewerWithNothingToShowCloses() throws Exception {
        Screen.mainScreen("Twitter");
        Screen.waitFor("the me person", () -> FacesInHttpClient.getMePerson() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonScreenActivity.class);
        // The server has no profiles for u404, so the screen gets the error.
        intent.putExtra("EXTRA_PERSON", new Person("u404", "Nobody"));
        Activity profiles = Screen.launch(intent);
        Screen.waitFor("the error", () -> "Error connecting. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) profiles.findViewById(R.id.personFacesListView)).getCount());
        // After the error the list is empty and the loading view is GONE.
        assertEquals(View.GONE, profiles.findViewById(R.id.loadingContent).getVisibility());
        final SwipeRefreshLayout pull = (SwipeRefreshLayout) profiles.findViewById(R.id.ptr_layout);
        // The toast count is taken before the refresh, so the wait expects exactly one new toast.
        // setRefreshing(true) comes first so that a false isRefreshing afterwards shows the screen
        // stopped the spinner. The activity itself must implement OnRefreshListener for the cast
        // on the next line.
        final int toasts = ShadowToast.shownToastCount();
        pull.setRefreshing(true); // pulled down: the same error, and the spinner stops
        ((SwipeRefreshLayout.OnRefreshListener) profiles).onRefresh();
        Screen.waitFor("the error again", () -> ShadowToast.shownToastCount() == toasts + 1);
        assertFalse(pull.isRefreshing());

        // Launched without extras, the picture viewer must finish at once.
        assertTrue(Screen.launch(new Intent(RuntimeEnvironment.getApplication(), PictureActivity.class)).isFinishing());
    }
}
