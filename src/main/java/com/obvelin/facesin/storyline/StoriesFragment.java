/*
 * Shows a staggered grid of people's stories, which are loaded through a support-library loader
 * and held back until the device has a location. Loaded or restored arrays go through
 * onPersonsResponse. While LocationService.currentLocation is null it parks them in
 * mPendingPersons; otherwise it filters them with FacesInHttpClient.handleNearbyPersons, sorts
 * them newest first and switches between the grid and an animated empty view. onLocationChanged
 * replays the parked array once a location arrives. While its view exists, the fragment is
 * LocationService's static listener and has a local broadcast receiver registered, and
 * onDestroyView drops both.
 */
package com.obvelin.facesin.storyline;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.location.LocationListener;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obvelin.facesin.App;
import com.obvelin.facesin.MyNetworksActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.loaders.FacesLoader;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.ui.ApiErrorHandlerFragment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class StoriesFragment extends ApiErrorHandlerFragment implements LoaderManager.LoaderCallbacks<LoaderResult<Person[]>>, LocationListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Bundle key for the filtered, sorted persons; on restore they are passed through
	 * onPersonsResponse again.
	 */
	private static final String SAVE_PERSONS = "SAVE_PERSONS";
	/**
	 * Filtered and sorted persons last shown; reload sets this to null, so a save made during
	 * loading stores null and the next creation loads afresh.
	 */
	private Person[] mPersons;
	private View empty;
	private StaggeredGridView mStoriesList;
	private SwingBottomInAnimationAdapter swingBottomIn;
	private SwipeRefreshLayout ptrLayout;
	private View mLoadingContent;
	protected long mLastTimeOutBegin;
	private TextView mLoadingText;
	private View layout;
	private StoriesAdapter mStoriesAdapter;
	/**
	 * Raw array received while no location is known; it is cleared once it has been shown.
	 */
	private Person[] mPendingPersons;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(SAVE_PERSONS, mPersons);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsUtils.sendScreenView(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.sendScreenView("Stories Screen");
	}

	@Override
	public View onCreateViewAbstract(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.stories_layout, container, false);

		empty = v.findViewById(R.id.emptyStories);
		mStoriesList = (StaggeredGridView) v.findViewById(android.R.id.list);
		mLoadingContent = v.findViewById(R.id.loadingContent);
		mLoadingText = (TextView) v.findViewById(R.id.loadingText);
		layout = v;
		
		// The column count comes from a resource, so it can differ between configurations.
		mStoriesAdapter = new StoriesAdapter(getActivity(), null, null, getResources().getInteger(R.integer.num_cols_stories));
		// The wrapper animates items in; reload calls reset on it before each load.
		swingBottomIn = new SwingBottomInAnimationAdapter(mStoriesAdapter);
		swingBottomIn.setAbsListView(mStoriesList);
		setAdapter(swingBottomIn);
		
		Person[] persons = null;
		if (savedInstanceState != null) {
			Serializable saved = savedInstanceState.getSerializable(SAVE_PERSONS);
			// Only a Person array is accepted; anything else under the key leads to a fresh load.
			if (saved != null && saved instanceof Person[]) {
				persons = (Person[]) saved;
			}
		}
		
		ptrLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
		ptrLayout.setOnRefreshListener(this);
		ptrLayout.setColorSchemeResources(R.color.pullColor1, R.color.pullColor2, R.color.pullColor3, R.color.pullColor4);
		
		// Static hook through which LocationService reaches this fragment; onDestroyView sets it
		// back to null.
		LocationService.locationListener = this;

		// A restored array skips loading; otherwise initLoader reuses any existing loader and its
		// last result, for example after a rotation.
		if (persons != null) {
			onPersonsResponse(persons);
		} else {
			reload(false, false);
		}

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
		// Must be unregistered in onDestroyView with this same receiver instance.
		lbm.registerReceiver(locationDelayReceiver, new IntentFilter("com.obvelin.faces.in.action.location.delay"));
		return layout;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setAdapter(BaseAdapter swingBottomIn) {
		mStoriesList.setAdapter(swingBottomIn);
	}

	@Override
	public void onDestroyView() {
		LocationService.locationListener = null;
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.CONTEXT);
		lbm.unregisterReceiver(locationDelayReceiver);
		super.onDestroyView();
	}
	
	/**
	 * Initialised as a field so that registering and unregistering use the same object.
	 */
	BroadcastReceiver locationDelayReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mLoadingText.setText(R.string.acquiring_location_is_taking_longer_than_usual_);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mStoriesAdapter.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Clears the loading hint, including the delay message the receiver may have set.
		mLoadingText.setText("");
		if (mPendingPersons != null)
			onPersonsResponse(mPendingPersons); // simulate on storyline response to refresh view after location is available
	}

	/**
	 * Called by loader response
	 */
	public void onPersonsResponse(Person[] persons) {

		// Without a location the array is parked, and a newer call replaces any array parked
		// earlier; onLocationChanged replays it.
		if (LocationService.currentLocation == null){
			mPendingPersons = persons;
			return;
		}
		
		// 1. Filter persons 
		mPersons = FacesInHttpClient.handleNearbyPersons(persons, false).filteresPersons;

		// If filtering yields null, the views keep their state and mPendingPersons is not cleared.
		if (mPersons != null) {
			
			// A story event without an id takes its person's id, so every shown story has an id.
			for (Person p : mPersons){
				if (p.storyevent.id == null)
					p.storyevent.id = p.id;
			}
			
			// 2. Sort Stories
			if (mPersons.length > 1) {
				// Newest first: compare(5, 9) on timestamps returns 1, which puts the story with
				// timestamp 9 ahead. Arrays of length 0 or 1 are not sorted.
				Arrays.sort(mPersons, new Comparator<Person>() {
					@Override
					public int compare(Person s1, Person s2) {
						return s1.storyevent.ts < s2.storyevent.ts ? 1 : s1.storyevent.ts > s2.storyevent.ts ? -1 : 0;
					}
				});
			}

			// 3. Configure views states
			layout.findViewById(R.id.errorNetworkLayout).setVisibility(View.GONE);
			// Needed here as well as in onLoadFinished, because restored and replayed arrays do
			// not pass through the loader.
			ptrLayout.setRefreshing(false);

			if (mPersons == null || mPersons.length == 0) {
				// Stories of an earlier load go: the empty view shows alone.
				mStoriesAdapter.setStories(Arrays.asList(mPersons));
				empty.setVisibility(View.VISIBLE);
				Button goToNetwors = (Button) empty.findViewById(R.id.goToNetworksBtn);
				goToNetwors.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(), MyNetworksActivity.class));
					}
				});

				// The empty view fades in while the loading content fades out; the loading content
				// leaves the layout only when its fade ends.
				ObjectAnimator.ofFloat(empty, "alpha", 0, 1).start();
				ObjectAnimator loadingFade = ObjectAnimator.ofFloat(mLoadingContent, "alpha", 1, 0);
				loadingFade.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						mLoadingContent.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				loadingFade.start();
			} else {
				// A non-empty result shows the grid at once, with no fades.
				empty.setVisibility(View.GONE);
				mStoriesList.setVisibility(View.VISIBLE);
				mLoadingContent.setVisibility(View.GONE);
				mStoriesAdapter.setStories(Arrays.asList(mPersons));
				mStoriesAdapter.notifyDataSetChanged();
			}
			// Stops a later location update from redrawing the same array.
			mPendingPersons = null;
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts the loader and asks it to refresh.
		reload(true, true);
	}

	@Override
	protected void reload(boolean restart, boolean forceRefresh) {
		// A state save made while loading therefore stores null.
		mPersons = null;
		empty.setVisibility(View.GONE);
		
		swingBottomIn.reset();
		// The spinner runs until onLoadFinished or onPersonsResponse stops it.
		ptrLayout.setRefreshing(true);

		// restartLoader drops the loader and passes the refresh flag; initLoader reuses an existing
		// loader with that id and its last result, with no args.
		if (restart) {
			Bundle args = new Bundle();
			args.putBoolean("refresh", forceRefresh);
			getLoaderManager().restartLoader(LoaderConstants.LOADER_ID_LOAD_STORIES, args, this);
		} else {
			getLoaderManager().initLoader(LoaderConstants.LOADER_ID_LOAD_STORIES, null, this);
		}
	}

	@Override
	public android.support.v4.content.Loader<LoaderResult<Person[]>> onCreateLoader(int id, Bundle args) {
		// initLoader passes null args, so only a restart can force a refresh.
		boolean forceRefresh = false;
		if (args != null)
			forceRefresh = args.getBoolean("refresh", false);
		return new FacesLoader(100, 100, getActivity(), forceRefresh, false);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<LoaderResult<Person[]>> loader, LoaderResult<Person[]> result) {
		// Stops the spinner on every result, whether it succeeded or failed.
		ptrLayout.setRefreshing(false);

		// A missing result with no exception also goes to onFailure, which then receives null.
		if (result.exception == null && result.result != null) {
			onPersonsResponse(result.result);
		} else {
			onFailure(result.exception);
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<LoaderResult<Person[]>> loader) {
	}

}
