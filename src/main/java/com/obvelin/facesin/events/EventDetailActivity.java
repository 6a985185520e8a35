/*
 * Shows the details of one event passed in the launching intent under "event": its name, place
 * name, formatted date, social network icon, a map of the place and a grid of people. onCreate
 * wires the views and starts the event loader. When the loader delivers a non-null result,
 * onPersonsResponse replaces the event, sorts its faces alphabetically into mPersons, and
 * populateEvent refills the views and the map. The grid adapter reads mPersons directly, so the
 * adapter must be notified after that array changes. Tapping a followed person opens their
 * stories; tapping anyone else opens a follow dialog, and confirming it sends a follow job and
 * marks the person as followed.
 */
package com.obvelin.facesin.events;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.jobs.SendFollowJob;
import com.obvelin.facesin.loaders.EventDetailLoader;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own loader callback, so reload passes this to the support loader manager.
 */
public class EventDetailActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<LoaderResult<Event>>  {

    private static final String TAG = EventDetailActivity.class.getSimpleName();
    /**
     * Bundle key under which mHasLoadedEventFromServer is saved and restored across recreation.
     */
    private static final String LOADED_EVENT = "hasLoadedEvent";
    /**
     * Faces of the loaded event in alphabetical order. It stays null until the first successful
     * load, and the adapter shows an empty grid while it is null.
     */
    private Person[] mPersons;
    private GridView mListCheckedIn;

    private TextView mEventName, mEventDesc, mEventDate;

    private EventStoryAdapter mEventStoryAdapter;
    /**
     * Pixel size of one person tile. It is passed to the loader as both width and height, and each
     * photo is resized to this square.
     */
    private int mSize;
    private Event currentEventItem;

    private SupportMapFragment supportMapFragment;
    private GoogleMap mMap;

    private View mDetailContent;
    private View mLayout;

    private ImageView mSnIcon;
    private View eventDescriptionLayout;

    /**
     * Rebuilt on every populateEvent call. The "k" field prints hours 1 to 24, so a midnight time
     * would show as 24.
     */
    private String mFormat = "EEE, d MMMM yyy, k:mm";
    private SimpleDateFormat mDateFormat;
    /**
     * Static, so every instance shares one Calendar in the default time zone; only populateEvent
     * uses it.
     */
    static Calendar cal = Calendar.getInstance();

    /**
     * Becomes true on the first successful load result and is written to the saved state.
     */
    private boolean mHasLoadedEventFromServer = false;
    private AlertDialog mFollowDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in mLayout so later steps can look up views in the inflated tree.
        mLayout = LayoutInflater.from(this).inflate(R.layout.event_detail, null);
        setContentView(mLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSize = getResources().getDimensionPixelSize(R.dimen.person_item_height);

        // Most of the activity dereferences currentEventItem without checks (onLoadFinished,
        // populateEvent, directions), so the intent must carry an Event under "event".
        currentEventItem = (Event) getIntent().getSerializableExtra("event");
        mEventName = (TextView) mLayout.findViewById(R.id.textViewEventName);
        mEventDesc = (TextView) mLayout.findViewById(R.id.textViewEventDesc);
        mEventDate = (TextView) mLayout.findViewById(R.id.eventDate);
        eventDescriptionLayout = mLayout.findViewById(R.id.eventDescriptionLayout);
        // Horizontal padding becomes twice the existing bottom padding, and vertical padding
        // equals it; a bottom padding of 8px gives 16px left/right and 8px top/bottom.
        int paddingHori = eventDescriptionLayout.getPaddingBottom()*2;
        int paddingVert = eventDescriptionLayout.getPaddingBottom();
        eventDescriptionLayout.setPadding(paddingHori, paddingVert, paddingHori, paddingVert);

        mListCheckedIn = (GridView)  mLayout.findViewById(R.id.listViewPeopleWhoCheckedIn);
        mEventStoryAdapter = new EventStoryAdapter();

        mListCheckedIn.setAdapter(mEventStoryAdapter);

        // initLoader reuses a loader that survived a configuration change and redelivers its last
        // result, so a rotation does not start a new fetch.
        if (!mHasLoadedEventFromServer) {
            reload(false,false);

        } else {
            populateEvent();
        }
    }

    /**
     * Fixed id, so initLoader and restartLoader address the same loader.
     */
    private static final int EVENT_LOADER_ID = 0x10;

    /**
     * With restart true, any existing loader is discarded and a new one is created with the
     * "refresh" flag in its arguments; with false, an existing loader is reused and gets no
     * arguments.
     */
    private void reload(boolean restart, boolean forceRefresh) {
        if (restart) {
            Bundle b = new Bundle();
            b.putBoolean("refresh", forceRefresh);
            getSupportLoaderManager().restartLoader(EVENT_LOADER_ID, b, this);
        } else {
            getSupportLoaderManager().initLoader(EVENT_LOADER_ID, null, this);
        }
    }

    public void onPersonsResponse(String placeid, Event event, boolean you) {
        mHasLoadedEventFromServer = true;
        currentEventItem = event;
        this.mPersons = event.faces;

        // event.faces must be non-null; an empty array hides the grid entirely.
        if (mPersons.length == 0) {
            mListCheckedIn.setVisibility(View.GONE);
        } else {
            mListCheckedIn.setVisibility(View.VISIBLE);
        }

        // Arrays.asList is a view backed by the array, so the sort reorders event.faces itself;
        // toArray then gives mPersons its own sorted copy.
        List<Person> personList =  Arrays.asList(mPersons);
        Collections.sort(personList, ALPHABETICAL_ORDER);
        mPersons = personList.toArray(new Person[0]);

        populateEvent();

        // getCount and getView read mPersons on each call, so notifying makes the grid pick up the
        // newly assigned array.
        if (mEventStoryAdapter != null)
            mEventStoryAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<LoaderResult<Event>> onCreateLoader(int id, Bundle args) {

        // Null arguments come from the initLoader path and mean no forced refresh.
        boolean forceRefresh = false;
        if (args != null) {
            forceRefresh = args.getBoolean("refresh", false);
        }
        return new EventDetailLoader(this, forceRefresh, currentEventItem, mSize, mSize);
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult<Event>> loader, final LoaderResult<Event> result) {
        // A result with a null payload is ignored. Before the first success, populateEvent has not
        // run, so the views keep their inflated contents.
        if (result.result != null) {
            // Passes the id of the event currently held, which is the intent's event until a
            // result replaces it.
            onPersonsResponse(currentEventItem.id, result.result, true);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult<Event>> loader) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_detail_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this activity rather than building an up navigation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_get_directions) {
            // Source is the current location and destination is the event's place, e.g.
            // saddr=52.1,4.3&daddr=52.3,4.9; LocationService.currentLocation must already be set.
            // Handled items still fall through to the superclass call at the end.
            double currentLattitude = LocationService.currentLocation.getLatitude();
            double currentLongitude = LocationService.currentLocation.getLongitude();
            double targetLat = currentEventItem.place.lat;
            double targetLon = currentEventItem.place.lon;
            String url = "http://maps.google.com/maps?saddr=" + currentLattitude + "," + currentLongitude + "&daddr="+ targetLat +"," + targetLon;
            startActivity(Intent.createChooser(
                    new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(url )), "Get directions via"));
        } else if (item.getItemId() == R.id.action_external) {
            if (currentEventItem != null && currentEventItem.url != null) {
                Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(currentEventItem.url));
                startActivity(browserIntent);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: the screen name is sent when the activity comes forward, and null
        // when it leaves.
        AnalyticsUtils.sendScreenView(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenView("Event detail screen");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(LOADED_EVENT, mHasLoadedEventFromServer);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // this is usually called when the device is rotated
        mHasLoadedEventFromServer = savedInstanceState.getBoolean(LOADED_EVENT, false);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed first.
        if (mFollowDialog != null	&& mFollowDialog.isShowing())
            mFollowDialog.dismiss();

        super.onDestroy();
    }

    /***
     * Shows a dialog to follow a person's stories
     */
    private void showFollowDialog(final Person p) {
        // The follow dialog title string takes the person's cn as its format argument.
        String title = String.format(getResources().getString(R.string.follow_dialog_title), p.cn);
        mFollowDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(getResources().getString(R.string.follow_dialog_desc))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The local follow flag is set on the same Person instance held in
                        // mPersons, so the next tap opens the stories screen. The flag lasts until
                        // a later load replaces the array.
                        SendFollowJob.send(p, true);
                        p.follow = true;
                        mEventStoryAdapter.notifyDataSetChanged();
                        String followingMsg = String.format(getResources().getString(R.string.follow_msg), p.cn);
                        Toast.makeText(EventDetailActivity.this, followingMsg, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        mFollowDialog.show();
    }

    /**
     * Backs the people grid from the outer mPersons; each item's id is its position.
     */
    private class EventStoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPersons != null ? mPersons.length : 0;
        }

        @Override
        public Object getItem(int pos) {
            return mPersons != null ? mPersons[pos] : null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views are rebound through fillItem, and the click listener is replaced on
            // each bind so that it captures the current person.
            final Person item = (Person) getItem(i);
            View v = view;
            if (v == null) {
                v = LayoutInflater.from(EventDetailActivity.this).inflate(
                        R.layout.person_item_event, viewGroup, false);
            }
            fillItem(v, item);

            v.setTag(item);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if ( item.follow ) {
                        Intent i = new Intent(EventDetailActivity.this, PersonStoriesActivity.class);
                        // The tag was set to the same person during binding, so this is the tapped
                        // item.
                        i.putExtra("EXTRA_PERSON", ((Person)v.getTag()));
                        startActivity(i);
                    } else {
                        showFollowDialog(item);
                    }
                }
            });
            return v;
        }

        private void fillItem(View v, final Person item) {
            ImageView iv = (ImageView) v.findViewById(R.id.personImage);
            TextView name = (TextView) v.findViewById(R.id.personName);
            TextView desc = (TextView) v.findViewById(R.id.personTitle);

            // The default profile drawable shows while loading and on failure, and the photo is
            // cropped to an mSize square.
            Picasso.with(EventDetailActivity.this)
                    .load(item.photo)
                    .placeholder(R.drawable.default_profile)
                    .error(R.drawable.default_profile)
                    .resize(mSize, mSize)
                    .centerCrop()
                    .into(iv);

            name.setText(item.cn);
            desc.setText(item.headline);
            // Runs on every bind, including recycled views and every notifyDataSetChanged, so all
            // visible tiles grow from half size and fade in from 0.3 alpha over 300 ms.
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(v, "scaleX", 0.5f, 1f),
                    ObjectAnimator.ofFloat(v, "scaleY", 0.5f, 1f),
                    ObjectAnimator.ofFloat(v, "alpha", 0.3f, 1f));
            set.setDuration(300).start();

        }
    }

    /**
     * Sorts by cn ignoring case, then breaks ties by case-sensitive order. "anna" and "Anna" tie
     * at first; 'A' (65) is less than 'a' (97), so "Anna" comes first. "bob" still sorts before
     * "Carl".
     */
    private static Comparator<Person> ALPHABETICAL_ORDER = new Comparator<Person>() {
        @Override
        public int compare(Person person1, Person person2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(person1.cn, person2.cn);
            if (res == 0) {
                res = person1.cn.compareTo(person2.cn);
            }
            return res;
        }
    };


    /***
     * Populate the event in the view
     */
    private void populateEvent() {
        // The event's place must be non-null, because both the text and the map use it.
        mEventName.setText(currentEventItem.cn);
        mEventDesc.setText(currentEventItem.place.cn);
        // ts is in seconds.
        Date date = new Date( currentEventItem.ts * 1000);
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Any time in hour 0 drops the time part, so both 00:00 and 00:30 show only the weekday,
        // day, month and year; otherwise "k" would print 24:00 or 24:30.
        if (hour == 0) {
            mFormat = "EEE, d MMMM yyy";
        } else {
            mFormat = "EEE, d MMMM yyy, k:mm";
        }
        // Locale.US keeps day and month names in English whatever the device locale.
        mDateFormat = new SimpleDateFormat(mFormat, Locale.US);
        mEventDate.setText(mDateFormat.format(date));

        mSnIcon = (ImageView) mLayout.findViewById(R.id.snIcon);

        // sn must be non-null. Events whose sn is "faces.in" show no icon; any other value gets
        // its icon resource from SocialRequestFactory.
        if (!currentEventItem.sn.equals("faces.in")) {
            // find which icon to use and fetch the resource
            Picasso.with(this).load(SocialRequestFactory.get(this, currentEventItem.sn).getSocialIconId()).into((mSnIcon));
        }

        // The listener is set again on each populate call and opens the event URL only when the
        // URL is present.
        mDetailContent = mLayout.findViewById(R.id.detailContent);

        if (mDetailContent != null) {
            mDetailContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentEventItem.url != null) {
                        Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(currentEventItem.url));
                        startActivity(browserIntent);
                    }
                }
            });
        }

        // The title is the event name, and the home button drives the finish branch in
        // onOptionsItemSelected.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(currentEventItem.cn);
        }

		// Getting a reference to the map
		supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // getMap can return null while the map or Google Play services is not ready; the marker
        // and camera steps then do nothing.
        mMap = supportMapFragment.getMap();
        // When the map is there, centres on the place at zoom 13, turned 30 degrees and tilted 60
        // degrees, with a marker on the same point.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(currentEventItem.place.lat, currentEventItem.place.lon)).zoom(13).bearing(30)
                .tilt(60).build();
        if (mMap != null) {
            mMap.addMarker(new MarkerOptions().position(new LatLng(currentEventItem.place.lat, currentEventItem.place.lon)));
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // On KitKat and later, the map is padded by the system bar insets reported by
        // SystemBarTintManager: top, right and bottom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
			if (mMap != null) {
				mMap.setPadding(0, config.getPixelInsetTop(true),
						config.getPixelInsetRight(), config
								.getPixelInsetBottom());
		    }
        }

    }
}
