/*
 * Shows one place, read from the intent extra "place": its name, category, distance with a
 * distance-band icon, a social network icon that opens the place's page, a map marker, and a grid
 * of people who checked in there. The people come from a PlacePersonsLoader run through the
 * support LoaderManager. onLoadFinished stores the array in the items field, which the inner
 * adapter reads directly, and then tells the adapter to refresh. The map is found and centred in
 * onResume, and onPostResume then pads it from the system bar insets. Menu items go back, open
 * check-in or ask for directions.
 */
package com.obvelin.facesin.places;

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
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.checkin.CheckinAtPlaceActivity;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.faces.FacesFragment;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.loaders.PlacePersonsLoader;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

public class PlaceDetailActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<LoaderResult<Person[]>> {

	private GoogleMap mMap;

	private GridView mListCheckedIn;

	private Place currentPlaceItem;

	/**
	 * Stays null until the loader delivers a result; the adapter treats null as an empty list.
	 */
	private Person[] items;

	private SupportMapFragment supportMapFragment;

	private View mLayout;

	/**
	 * Pixel size of one person item, used to resize photos in the grid and passed to the loader as
	 * both width and height.
	 */
	private int mSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayout = LayoutInflater.from(this).inflate(R.layout.place_detail, null);
		setContentView(mLayout);

		mSize = getResources().getDimensionPixelSize(R.dimen.person_item_height);

		// Later code dereferences this without a null check, so the activity can only work when
		// the extra is present.
		currentPlaceItem = (Place)getIntent().getSerializableExtra("place");

		// Place name
		TextView placeName = (TextView) mLayout.findViewById(R.id.textViewPlaceName);

		TextView placeDesc = (TextView) mLayout.findViewById(R.id.textViewPlaceDesc);
		TextView placeDistance = (TextView) mLayout.findViewById(R.id.textViewPlaceFriendsNum);

		// Horizontal padding is twice the bottom padding
		View placeDescriptionLayout = mLayout.findViewById(R.id.placeDescriptionLayout);
		int paddingHori = placeDescriptionLayout.getPaddingBottom() * 2;
		int paddingVert = placeDescriptionLayout.getPaddingBottom();
		placeDescriptionLayout.setPadding(paddingHori, paddingVert, paddingHori, paddingVert);

		// Places distance
		int distanceIconSize = getResources().getDimensionPixelSize(R.dimen.dp16);
		ImageView ivDistance = (ImageView) mLayout.findViewById(R.id.distanceIcon);
		// The distance in metres is divided by 1000 so the band lookup works in kilometres; the
		// resulting index selects the small distance drawable.
		int index = FacesFragment.getDistanceIndex(FacesInHttpClient.getDistanceInMeters(currentPlaceItem.lat, currentPlaceItem.lon) / 1000);
		int resource = FacesFragment.distanceDrawablesSmall[index];
		Picasso.with(this).load(resource).resize(distanceIconSize, distanceIconSize).into(ivDistance);
		// Tints the icon with the distance label's default text colour so the two match.
		ivDistance.setColorFilter(placeDistance.getTextColors().getDefaultColor());

		// Setting UI components
		placeName.setText(currentPlaceItem.cn);
		// A place without a category hides the description view instead of showing an empty line.
		if (currentPlaceItem.category != null) {
			placeDesc.setText(currentPlaceItem.category);
		} else {
			placeDesc.setVisibility(View.GONE);
		}
		placeDistance.setText(StringUtils.getDistance(currentPlaceItem.lat, currentPlaceItem.lon));

		// Setting social network icon
		ImageView snIcon = (ImageView) mLayout.findViewById(R.id.snIcon);
		// The icon comes from the social request handler for the place's sn value, and so does the
		// page opened on click.
		Picasso.with(this).load(SocialRequestFactory.get(this, currentPlaceItem.sn).getSocialIconId()).into(snIcon);
		snIcon.setOnClickListener(onSnClick);

		// The toolbar must be installed as the support action bar before getSupportActionBar can
		// return it for the title and up arrow.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//Action Bar
		ActionBar ab = getSupportActionBar();

		if (ab != null) {

			ab.setDisplayHomeAsUpEnabled(true);

			ab.setTitle(currentPlaceItem.cn);
		}

		mListCheckedIn = (GridView) mLayout.findViewById(R.id.listViewPeopleWhoCheckedIn);
		mListCheckedIn.setAdapter(new PlacesStoryAdapter());

		// Passing false uses initLoader, so after a rotation the existing loader and its result
		// are reused rather than fetched again.
		reload(false, false);
	}

	/**
	 * restart chooses restartLoader over initLoader; forceRefresh only takes effect when restart
	 * is true, because the initLoader path passes no arguments.
	 */
	private void reload(boolean restart, boolean forceRefresh) {

		if (restart) {

			Bundle b = new Bundle();

			b.putBoolean("refresh", forceRefresh);

			// Reusing the loader id with restartLoader discards the current loader, and the
			// "refresh" flag in the bundle is what onCreateLoader reads to force a fresh fetch.
			getSupportLoaderManager().restartLoader(LoaderConstants.LOADER_ID_PLACE_PERSONS, b, PlaceDetailActivity.this);

		} else {
			// initLoader reconnects to an existing loader with that id if there is one, such as
			// after rotation. Null args make onCreateLoader use forceRefresh = false.
			getSupportLoaderManager().initLoader(LoaderConstants.LOADER_ID_PLACE_PERSONS, null, this);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsUtils.sendScreenView("Place detail screen");

		supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		// getMap can return null when the map is not available; the marker and camera steps are
		// then skipped, and mMap stays null for onPostResume.
		mMap = supportMapFragment.getMap();
		if (mMap == null)
			return;

		// Centres on the place at zoom 13, turned 30 degrees and tilted 60 degrees for a
		// perspective view.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(currentPlaceItem.lat, currentPlaceItem.lon))
				.zoom(13).bearing(30).tilt(60).build();

		mMap.addMarker(new MarkerOptions().position(new LatLng(currentPlaceItem.lat, currentPlaceItem.lon)));

		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Bar insets are only read on KitKat and later; the top inset includes the action bar, so
        // markers and controls are not drawn under the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();

            if (mMap != null)
                mMap.setPadding(0, config.getPixelInsetTop(true), config.getPixelInsetRight(), config.getPixelInsetBottom());
        }
    }

	/**
	 * Places from "geonames" or "faces.in" have no external page, so taps on their icon are
	 * ignored. A null URL is also ignored, and when no app can handle the view intent a toast is
	 * shown.
	 */
	private View.OnClickListener onSnClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (currentPlaceItem.sn.equals("geonames") || currentPlaceItem.sn.equals("faces.in"))
				return;
			String url = SocialRequestFactory.get(PlaceDetailActivity.this, currentPlaceItem.sn).getPlaceUrl(currentPlaceItem);

			if (url != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
				} catch (Exception e) {
					Toast.makeText(PlaceDetailActivity.this,
							"No app to open url.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared and drops the check-in item when the place's network
		// cannot take check-ins.
		if (!SocialRequestFactory.get(this, currentPlaceItem.sn).supportsCheckinOnPlace())
			menu.removeItem(R.id.action_checkin);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.place_detail_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the activity and reports the item as handled; the other branches fall
		// through to the superclass call.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_checkin) {
			Intent i = new Intent(this, CheckinAtPlaceActivity.class);
			i.putExtra("place", currentPlaceItem);
			startActivity(i);
		} else if (item.getItemId() == R.id.action_my_networks) {

		} else if (item.getItemId() == R.id.action_get_directions) {
			// Builds a maps URL from the device's last known location to the place, for example
			// saddr=52.1,4.3&daddr=52.2,4.4, and lets the user pick the app in a chooser.
			final double currentLattitude = LocationService.currentLocation.getLatitude();
			final double currentLongitude = LocationService.currentLocation.getLongitude();
			final double targetLat = currentPlaceItem.lat;
			final double targetLon = currentPlaceItem.lon;
			String url = "http://maps.google.com/maps?saddr=" + currentLattitude + "," + currentLongitude +
					"&daddr=" + targetLat + "," + targetLon;

			startActivity(Intent.createChooser(new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(url)), "Get directions via"));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * placeid and you are not read; the new array replaces items and the grid is redrawn from it.
	 */
	public void onPersonsResponse(String placeid, Person[] persons, boolean you) {
        items = persons;
        ((BaseAdapter)mListCheckedIn.getAdapter()).notifyDataSetChanged();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the screen view sent in onResume, passing null when the screen leaves the
		// foreground.
		AnalyticsUtils.sendScreenView(null);
	}
	
	/**
	 * Reads the activity's items field directly, so every change to that field must be followed by
	 * notifyDataSetChanged.
	 */
	class PlacesStoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items != null ? items.length : 0;
		}

		@Override
		public Object getItem(int pos) {
			return (items != null) ? items[pos] : null;
		}

		@Override
		public long getItemId(int pos) {
			// Positions double as ids, so ids are not stable across reloads.
			return pos;
		}

		@Override
		public View getView(int pos, View convertedView, ViewGroup container) {
			View v;
            Person item = (Person)getItem(pos);

			// Recycles the row the grid offers and only inflates a new one when none is given.
			if (convertedView == null) {
				v = LayoutInflater.from(PlaceDetailActivity.this).inflate(R.layout.person_item, container, false);
			} else {
				v = convertedView;
			}

			fillItem(v, item);
			// Storing the person in the tag lets the click listener open whichever person the
			// recycled row currently shows.
			v.setTag(item);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(PlaceDetailActivity.this, PersonStoriesActivity.class);
					i.putExtra("EXTRA_PERSON", (Person)v.getTag());
					startActivity(i);
				}
			});

			return v;
		}

		private void fillItem(View v, Person item) {
			ImageView iv = (ImageView) v.findViewById(R.id.personImage);
			TextView name = (TextView) v.findViewById(R.id.personName);
			TextView desc = (TextView) v.findViewById(R.id.personTimeAgoCheckin);

			// Shows the default profile image while loading and on failure, and crops the photo to
			// an mSize square.
			Picasso.with(PlaceDetailActivity.this).load(item.photo).placeholder(R.drawable.default_profile).error(R.drawable.default_profile).resize(mSize, mSize).centerCrop().into(iv);

			name.setText(item.cn);

			// A timestamp of 0 means no check-in time, so the time-ago line is hidden.
			if (item.storyevent.ts != 0) {
				desc.setText(StringUtils.getTimeAgo(item.storyevent.ts));
				desc.setVisibility(View.VISIBLE);
			} else
				desc.setVisibility(View.GONE);

			// Scales from half size and fades in from 30 percent opacity over 300 ms each time a
			// row is bound, including recycled rows during scrolling.
			AnimatorSet set = new AnimatorSet();
				set.playTogether(
						ObjectAnimator.ofFloat(v, "scaleX", 0.5f, 1f),
						ObjectAnimator.ofFloat(v, "scaleY", 0.5f, 1f),
						ObjectAnimator.ofFloat(v, "alpha", 0.3f, 1f)
				);
			set.setDuration(300).start();
		}
	}

	/**
	 * Callback contract taking the grid position of a chosen person.
	 */
	public interface OnPersonSelectedListener {
		void onPersonSelected(int position);

	}

	@Override
	public Loader<LoaderResult<Person[]>> onCreateLoader(int id, Bundle args) {
		// initLoader passes null arguments, so only restartLoader calls can force a refresh.
		boolean forceRefresh = false;
		if (args != null) {
			forceRefresh = args.getBoolean("refresh", false);
		}
		return new PlacePersonsLoader(this,  forceRefresh, currentPlaceItem, mSize, mSize);
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult<Person[]>> loader, LoaderResult<Person[]> data) {

		// A null result is ignored, leaving the grid with whatever it showed before.
		if (data.result != null)
			onPersonsResponse(currentPlaceItem.id, data.result, true);
	}

	/**
	 * Nothing is released here; items keeps the last delivered array.
	 */
	@Override
	public void onLoaderReset(Loader<LoaderResult<Person[]>> loader) {
	}
}
