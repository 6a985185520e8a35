/*
 * Shows nearby people as photo markers on an embedded map, using results from the map-search
 * loader and the current location that LocationService publishes through a static field. reload
 * starts or restarts the loader, and onLoadFinished passes its result to onPersonsResponse. If no
 * location is known yet, the result is parked in mPersonsPending and replayed from
 * onLocationChanged. Drawing then moves to a background thread that builds each marker bitmap, and
 * a Handler posts each marker back to the UI thread. There, the first marker positions the camera
 * and installs the info-window listener. Map options come from shared preferences, and a later
 * change to the map-type preference is applied to the live map.
 */
package com.obvelin.facesin.mapsearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.CircledImageView;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.backend.NearbyPersons;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.loaders.FacesLoader;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.places.PlaceDetailActivity;
import com.obvelin.facesin.storyline.PersonStoriesActivity;
import com.obvelin.facesin.ui.ApiErrorHandlerFragment;
import com.obvelin.facesin.view.MultiSwipeRefreshLayout;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Map screen that shows nearby persons as face markers. People come from the map search loader, and drawing
 * waits until LocationService has a current location. Pull-to-refresh and the refresh menu item
 * both force a reload that skips the cache.
 */
public class MapSearchFragment extends ApiErrorHandlerFragment implements
		LoaderManager.LoaderCallbacks<LoaderResult<Person[]>>, LocationListener,
		SharedPreferences.OnSharedPreferenceChangeListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Pull-to-refresh container; its spinner is switched on in reload and off once a response or a
	 * failure arrives.
	 */
	private MultiSwipeRefreshLayout mPtrLayout;

	/**
	 * Created on the UI thread in onCreateViewAbstract, so runnables posted from the drawing
	 * thread run on the UI thread.
	 */
	private Handler mHandler;

	private View layout;

	private GoogleMap mMap;

	private SupportMapFragment mMapFragment;

	/**
	 * Face size in pixels passed to FacesLoader: 25 dp doubled, so a density of 2.0 gives 2.0 * 25
	 * * 2 = 100.
	 */
	private int mFaceSize;

	/**
	 * Filtered persons of the latest response; the info-window listener searches this array to
	 * match a clicked marker.
	 */
	private Person[] mPersons;

	/**
	 * Response held back because no location was known when it arrived; onLocationChanged replays
	 * it.
	 */
	private Person[] mPersonsPending;
	private List<Place> mPlaces;
	/**
	 * Set by the first response drawn after a reload, so later responses do not draw a second set
	 * of markers.
	 */
	private boolean mStartedDrawing;

	/**
	 * Hashes of the coordinate strings already marked during this drawing pass, used to detect
	 * people at the same spot.
	 */
	private HashSet<Integer> locationHashes = new HashSet<Integer>();

	/**
	 * reload does not reset this, so only the first marker drawn by this fragment instance moves
	 * the camera and installs the click listener.
	 */
	private boolean mMarkersDrawn;

	/**
	 * Indexed by the numeric "key_maptype" preference modulo 4, so "2" selects hybrid and "5"
	 * selects satellite.
	 */
	static int[] mapTypes = { GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID,
			GoogleMap.MAP_TYPE_TERRAIN };

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsUtils.sendScreenView(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.sendScreenView("Map Search Screen");
	}

	@Override
	public void onDestroyView() {
		// Clears the static hook so LocationService no longer calls into this fragment after its
		// views are gone.
		LocationService.locationListener = null;
		super.onDestroyView();
	}

	@Override
	public View onCreateViewAbstract(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		mFaceSize = (int) (getResources().getDisplayMetrics().density * 25 * 2);
		mHandler = new Handler();
		View v = inflater.inflate(R.layout.map_search_layout, container, false);

		mPtrLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.ptr_layout);

		mPtrLayout.setOnRefreshListener(this);
		mPtrLayout.setColorSchemeResources(R.color.pullColor1, R.color.pullColor2, R.color.pullColor3,
				R.color.pullColor4);

		setHasOptionsMenu(true);

		layout = v;
		return layout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.map_refresh:
			reload(true, true);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupStuff();
		// Registers for location updates only after the map exists, because onLocationChanged
		// reads mMapFragment.
		LocationService.locationListener = this;
		MapsInitializer.initialize(App.CONTEXT);
		// initLoader reuses an existing loader and its result, for example after a configuration
		// change, instead of fetching again.
		reload(false, false);
	}

	@Override
	protected void reload(boolean restart, boolean forceRefresh) {
		// Old results are dropped so that a late location update does not draw a stale pending
		// list, and the next response is drawn anew.
		mPersons = null;
		mPersonsPending = null;
		mStartedDrawing = false;
		View networkError = layout.findViewById(R.id.errorNetworkLayout);
		networkError.setVisibility(View.GONE);

		mPtrLayout.setRefreshing(true);
		// A restart builds a new FacesLoader whose "refresh" flag makes onCreateLoader skip the
		// cache; initLoader passes no args, so the cache stays enabled.
		if (restart) {
			Bundle args = new Bundle();
			args.putBoolean("refresh", forceRefresh);
			getLoaderManager().restartLoader(LoaderConstants.LOADER_ID_MAP_SEARCH, args, this);
		} else {
			getLoaderManager().initLoader(LoaderConstants.LOADER_ID_MAP_SEARCH, null, this);
		}
	}

	private void setupStuff() {
		setUpMapIfNeeded();
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			createMap();
		}
	}

	private void createMap() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sp.registerOnSharedPreferenceChangeListener(this);
		GoogleMapOptions mapOpts = new GoogleMapOptions();
		// Each option falls back to enabled when its preference is unset, and the map type falls
		// back to index 0, the normal map.
		mapOpts.compassEnabled(sp.getBoolean("key_map_toggle_compass", true))
				.mapType(mapTypes[Integer.valueOf(sp.getString("key_maptype", "0")) % mapTypes.length])
				.rotateGesturesEnabled(sp.getBoolean("key_map_toggle_rotate_gest", true))
				.scrollGesturesEnabled(sp.getBoolean("key_map_toggle_scroll_gest", true))
				.tiltGesturesEnabled(sp.getBoolean("key_map_toggle_tilt_gest", true))
				.zoomControlsEnabled(sp.getBoolean("key_map_toggle_zoom_controls", true))
				.zoomGesturesEnabled(sp.getBoolean("key_map_toggle_zoom_gest", true));

		mMapFragment = SupportMapFragment.newInstance(mapOpts);
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, mMapFragment);
		fragmentTransaction.commit();
		// getMap may return null right after the commit; later code calls getMap again before
		// using the map.
		mMap = mMapFragment.getMap();
		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
			mMap.setIndoorEnabled(true);
			mMap.setTrafficEnabled(true);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Retries getting the map, since it may not have been ready when createMap ran.
		if (mMap == null) {
			mMap = mMapFragment.getMap();
		}

		// Replays only a response that was parked while the location was unknown, and only while
		// the fragment is still attached.
		if (mPersonsPending != null && getActivity() != null && !isDetached())
			onPersonsResponse(mPersonsPending);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Applies only the map type live; the other map preferences are read only when the map is
		// created.
		if (mMap != null && sp != null)
			mMap.setMapType(mapTypes[Integer.valueOf(sp.getString("key_maptype", "0")) % mapTypes.length]);
	}

	private void arrangeMap() {
		if (getActivity() != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Reads LocationService.currentLocation without a null check; the caller reaches this
			// only after onPersonsResponse has seen a non-null location.
			LatLng ll = new LatLng(LocationService.currentLocation.getLatitude(),
					LocationService.currentLocation.getLongitude());

			CameraPosition cameraPosition = new CameraPosition.Builder().target(ll)
					// Sets the center of the map to location user
					.zoom(sp.getInt("key_mapzoom", 12)).bearing(sp.getInt("key_mapbearing", 30))
					.tilt(Math.min(90, sp.getInt("key_maptilt", 60))).build();
			mMap = mMapFragment.getMap();
			if (mMap != null) {
				boolean animatedMaps = PreferenceManager.getDefaultSharedPreferences(App.CONTEXT)
						.getBoolean("animatedMaps", false);
				// While the stored flag is false, the camera animates; the flag is then set to
				// true, so later calls jump straight to the position.
				if (!animatedMaps)
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				else
					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

				setMapListener();
				// Stores the flag in the app-wide preferences, so the state persists across
				// launches.
				PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).edit()
						.putBoolean("animatedMaps", true).commit();
			}

		}
	}

	private Bitmap marker = null;
	private Bitmap output = null;
	private Canvas markerCanvas = null;

	private RectF dst;
	private Rect src;

	public Bitmap drawPicOnMarker(Bitmap pic) {
		Bitmap ret = null;
		try {
			if (marker == null) {
				marker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_two);
				marker = Bitmap.createScaledBitmap(marker, 2 * marker.getWidth(), 2 * marker.getHeight(), false);
				output = Bitmap.createBitmap(2 * marker.getWidth(), 2 * marker.getHeight(), Bitmap.Config.ARGB_8888);
				if (markerCanvas == null)
					markerCanvas = new Canvas();
				markerCanvas.setBitmap(output);
				markerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				markerCanvas.drawBitmap(marker, 0, 0, null);

				float multCoef = 0.90f;
				int potrait = (int) (multCoef * marker.getWidth());
				int xy = (marker.getWidth() - potrait) / 2;

				if (src == null)
					src = new Rect(0, 0, pic.getWidth(), pic.getHeight());
				if (dst == null)
					dst = new RectF(xy, xy, xy + potrait, xy + potrait);
			}
			Bitmap circ = CircledImageView.getCircleBitmap(pic);

			markerCanvas.drawBitmap(circ, src, dst, null);

			ret = output;
		} catch (Exception e) {
		}
		return ret;
	}

	public void onPersonsResponse(Person[] personsResponse) {
		// With no location yet, the response is kept and drawing waits until onLocationChanged
		// delivers one.
		if (LocationService.currentLocation == null) {
			mPersonsPending = personsResponse;
			return;
		}

		mPtrLayout.setRefreshing(false);

		// Only the filtered array from NearbyPersons is drawn and later matched against marker
		// titles.
		NearbyPersons nps = FacesInHttpClient.handleNearbyPersons(personsResponse, true);
		mPersons = nps.filteresPersons;

		// add markers
		if (mPersons != null && !mStartedDrawing) {
			// Only the first non-null response after a (re)load starts drawing; it replaces the
			// markers of the one before.
			mStartedDrawing = true;
			locationHashes.clear();
			// Removes the markers of the previous load before the new set is drawn.
			if (mMap != null) mMap.clear();
			// marker bitmaps are built off the UI thread
			new Thread(new Runnable() {

				public void run() {
					// Copies the field once, so a reload that nulls mPersons mid-loop does not
					// affect this pass.
					Person[] persons = mPersons;
					// at most 50 markers; stops once the fragment is gone
					for (int i = 0; persons != null && i < persons.length && i < 50; i++) {
						try {
							final Person p = persons[i];
							// Stops building bitmaps once the fragment leaves its activity,
							// because getBitmapMaker needs resources and the activity.
							if (getActivity() == null || isDetached()) {
								return;
							}
							// Runs on this worker thread because Picasso's get() blocks while it
							// downloads and decodes the photo.
							final Bitmap marker = getBitmapMaker(p);
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									if (getActivity() != null && !isDetached()) {

										// Runs here, on the UI thread, because camera moves and
										// listener setup must happen there.
										if (!mMarkersDrawn) {
											arrangeMap();
											mMarkersDrawn = true;
										}

										if (mMap == null) {
											mMap = mMapFragment.getMap();
										}
										// a person without a story's place has no position to mark
										if (mMap != null && p.storyevent != null && p.storyevent.place != null) {
											String snipStr = "";
											if (p.storyevent != null && p.storyevent.place != null
													&& p.storyevent.place.cn != null) {
												snipStr = p.storyevent.place.cn;
											}
											if (p.storyevent != null && p.storyevent.ts > 0) {
												snipStr += ", " + StringUtils.getTimeAgo(p.storyevent.ts);
											}
											// The key is the concatenated text of lat and lon, so
											// two people at exactly the same coordinates produce
											// the same hash.
											int hashCode = ("" + p.storyevent.place.lat + p.storyevent.place.lon)
													.hashCode();
											boolean contains = locationHashes.contains(hashCode);
											locationHashes.add(hashCode);

											// shift markers sharing a location so they don't overlap
											if (contains) {
												// Shifts the person's stored coordinates by 0 to
												// 0.01 degrees in each axis; the Person object
												// itself is changed, so a later redraw of the same
												// object starts from the shifted point.
												Random r = new Random();
												p.storyevent.place.lat += r.nextDouble() * 0.01;
												p.storyevent.place.lon += r.nextDouble() * 0.01;

											}

											LatLng position = new LatLng(p.storyevent.place.lat,
													p.storyevent.place.lon);
											try {
												MarkerOptions opts = new MarkerOptions();
												opts.position(position);
												opts.title(p.cn);
												opts.snippet(snipStr);
												opts.icon(BitmapDescriptorFactory.fromBitmap(marker));
												// Anchors the marker at its bottom center, so the
												// pin's tip sits on the position.
												opts.anchor(.5f, (float) 1);

												mMap.addMarker(opts);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}).start();

		}
	}

	private Bitmap getBitmapMaker(Person p) throws IOException {
		// The marker canvas takes the drawable's minimum size, so the photo is placed relative to
		// the pin graphic's own dimensions.
		Drawable marker = getResources().getDrawable(R.drawable.marker_two);
		int markerWidth = marker.getMinimumWidth();
		int markerHeight = marker.getMinimumHeight();

		Bitmap bmp = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();

		double multCoef = 0.9;

		// The photo gets 90 percent of the marker width and is centered with an equal margin, so a
		// 60 px wide marker gives a 54 px photo at offset 3.
		int oneWH = (int) Math.floor(markerWidth * multCoef);
		int xy = (markerWidth - oneWH) / 2;
		Bitmap imag = null;

		if (p.photo != null) {
			// A person without a photo gets the default profile image, cropped to the same square
			// size.
			imag = Picasso.with(getActivity()).load(p.photo).resize(oneWH, oneWH).centerCrop().get();
		} else {
			imag = Picasso.with(getActivity()).load(R.drawable.default_profile).resize(oneWH, oneWH).centerCrop()
					.get();
		}
		// The pin is drawn first and the circular photo on top of it, so the photo covers the
		// pin's upper area.
		canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_two), 0, 0, paint);

		Bitmap circBitmap = CircledImageView.getCircleBitmap(imag);
		canvas.drawBitmap(circBitmap, xy, xy, null);

		return bmp;
	}

	protected void setMapListener() {
		// Installed once, from arrangeMap, and reads mPersons and mPlaces at click time, so it
		// sees the latest load.
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				if (getActivity() != null && !isDetached()) {
					if (mPersons != null) {
						for (Person p : mPersons) {
							if (p.cn != null) {
								// Matches by comparing the hash codes of the person's name and the
								// marker title; two people with the same name open the first one
								// in array order.
								int nameHash = p.cn.hashCode();
								int titleHash = marker.getTitle().hashCode();
								if (nameHash == titleHash) {
									Intent feedIntent = new Intent(getActivity(), PersonStoriesActivity.class);

									feedIntent.putExtra("EXTRA_PERSON", p);
									getActivity().startActivityForResult(feedIntent, 87);
									return;
								}
							}
						}
					}

					// Runs only when no person's name matches the title, and compares place names
					// to the title with equals.
					if (mPlaces != null) {
						for (Place p : mPlaces) {
							if (p.cn != null && p.cn.equals(marker.getTitle())) {
								Intent feedIntent = new Intent(getActivity(), PlaceDetailActivity.class);

								feedIntent.putExtra("place", p);

								getActivity().startActivityForResult(feedIntent, 87);
								return;
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		reload(true, true);
	}

	@Override
	public Loader<LoaderResult<Person[]>> onCreateLoader(int id, Bundle args) {
		// When a restart supplies no args, as with initLoader, the cache is used.
		boolean noCache = false;
		if (args != null) {
			noCache = args.getBoolean("refresh", false);
		}
		return new FacesLoader(mFaceSize, mFaceSize, getActivity(), noCache, true);
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult<Person[]>> loader, LoaderResult<Person[]> data) {
		mPtrLayout.setRefreshing(false);

		// A result counts as failed when it has an exception or a null result; onFailure may then
		// receive a null exception.
		if (data.exception != null || data.result == null)
			onFailure(data.exception);
		else
			onPersonsResponse(data.result);

	}

	@Override
	public void onLoaderReset(Loader<LoaderResult<Person[]>> loader) {
	}
}
