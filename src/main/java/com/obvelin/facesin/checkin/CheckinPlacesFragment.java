/*
 * Base for a check-in place list that fills a ListView from place results. Subclasses supply
 * loadPlaces. refresh resets the list to an empty array and calls it, and onPlacesResult merges
 * each reply into a deduplicated array. The base counts replies until there is one per network in
 * mLoggedInSns, then sorts and shows the places or the empty view. Without a location it waits for
 * a local location-changed broadcast before the first refresh. The array is saved in instance
 * state, and a restored array skips loading.
 */
package com.obvelin.facesin.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.backend.LocationService;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public abstract class CheckinPlacesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SocialRequest.OnPlacesResultListener {
	protected static final String SAVE_PLACES = "SAVE_PLACES";

	protected CheckinPlacesAdapter mAdapter;
	protected Place[] mPlaces;
	protected Location mLocation;

	protected ListView mContent;
	protected View mEmpty, mLoadingContent;
	protected TextView mLoadingText;
	/**
	 * Replies received in the current load, compared against the size of mLoggedInSns; the nearby
	 * subclass resets it at the start of each load.
	 */
	protected int mPlacesResults;
	/**
	 * Networks expected to reply: those logged in, plus the "foursquare" entry, which is always
	 * included.
	 */
	protected List<String> mLoggedInSns;
	protected Handler mHandler;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVE_PLACES, mPlaces);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mHandler = new Handler();
		if (savedInstanceState != null) {
			// A failed cast or read leaves mPlaces null, so places are loaded afresh instead.
			try {
				mPlaces = (Place[]) savedInstanceState.getSerializable(SAVE_PLACES);
			} catch (Exception e) {
			}
		}

		View layout = inflater.inflate(R.layout.grid_fragment_layout_places_checkin, container, false);
		mContent = (ListView) layout.findViewById(R.id.content);
		mEmpty = layout.findViewById(R.id.emptyPlaces);
		mLoadingContent = layout.findViewById(R.id.loadingContent);
		mLoadingText = (TextView) layout.findViewById(R.id.loadingText);

		// Initialize the adapter
        Uri stream = getActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		// Gets the restored array or null; null shows zero rows until results arrive.
		mAdapter = new CheckinPlacesAdapter(getActivity(), mPlaces, stream);
		// Set the adapter on the ListView.
		SwingBottomInAnimationAdapter swingBottomIn = new SwingBottomInAnimationAdapter(mAdapter);
		swingBottomIn.setAbsListView(mContent);
		mContent.setAdapter(swingBottomIn);

		setHasOptionsMenu(true);
		
		// Load logged in social networks
		mLoggedInSns = new LinkedList<String>();
		for (String sn : SocialRequestFactory.availableSns) {
			if (SocialRequestFactory.get(getActivity(), sn).isLoggedIn() || "foursquare".equals(sn)) {
				mLoggedInSns.add(sn);
			}
		}
		
		// Register for location callbacks
		LocalBroadcastManager.getInstance(App.CONTEXT).registerReceiver(mLocationListener, new IntentFilter("com.obvelin.facesin.action.location.changed"));		

		// Three start states: restored places hide the loading view, a known location loads now,
		// otherwise it shows the acquiring text and waits for the broadcast.
		if (mPlaces == null) {
			if (LocationService.currentLocation != null) {
				// Load places directly
				refresh();
			} else {
				mLoadingText.setText(R.string.acquiring_location_);
			}
		} else {
			mLoadingContent.setVisibility(View.GONE);			
		}
		
		return layout;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, so a destroyed view receives no more
		// location broadcasts.
		LocalBroadcastManager.getInstance(App.CONTEXT).unregisterReceiver(mLocationListener);
		super.onDestroyView();
	}

	BroadcastReceiver mLocationListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If just acquired location
			if (mPlaces == null && mLocation == null && LocationService.currentLocation != null) {
				mLoadingText.setText(R.string.loading_places_);
				refresh();
				mLocation = LocationService.currentLocation;
			}
		}
	};

	protected abstract void loadPlaces();

	@Override
	public void onRefresh() {
		refresh();
	}

	private void refresh() {
		// Starts from an empty, non-null array so replies merge onto a base and earlier results
		// are discarded.
		mPlaces = new Place[0];
		loadPlaces();
	}

	@Override
	public void onPlacesResult(Exception e, Place[] places, String sn, long timestamp) {
		// Replies that arrive after the fragment has finished are dropped.
		if (!LifecycleUtils.isFragmentFinished(this)) {
			synchronized (mPlaces) {
				// Example: two networks, the first returns 3 places and the second 2 with one
				// equal to a first-network place; after both replies the count is 2, matching the
				// size, and 4 sorted places are shown.
				mPlaces = arraysConcat(mPlaces, places);
				mPlacesResults++;
				
				if (mPlacesResults == mLoggedInSns.size()) {
					// Finished
					if (mPlaces.length < 1) {
						mEmpty.setVisibility(View.VISIBLE);
						mLoadingContent.setVisibility(View.GONE);
					} else {
						if (mPlaces.length > 1) {
							Arrays.sort(mPlaces);
						}
						mAdapter.setPlaces(mPlaces);
						mLoadingContent.setVisibility(View.GONE);
					}
				} else {
					// Not finished yet
					// Show all results
					if (mPlaces != null && mPlaces.length > 0) {
						mAdapter.setPlaces(mPlaces);
						mLoadingContent.setVisibility(View.GONE);
					}
				}
				
			}

		}
	}

	/**
	 * Merges through a HashSet, so places equal by equals and hashCode appear once; a null input
	 * counts as empty, and the output order is the set's, not the inputs'.
	 */
	private Place[] arraysConcat(final Place[] places1, final Place[] places2) {
		HashSet<Place> table = new HashSet<Place>();
		if (places1 != null) {
			for (final Place p : places1) {
				table.add(p);
			}
		}
		if (places2 != null) {
			for (final Place p : places2) {
				table.add(p);
			}
		}
		return table.toArray(new Place[table.size()]);
	}

}
