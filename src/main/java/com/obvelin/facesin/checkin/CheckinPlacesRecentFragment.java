package com.obvelin.facesin.checkin;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.loaders.PersonStoriesLoader;
import com.obvelin.facesin.social.SocialRequestFactory;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Lists places from the current user's stories. The single result replaces the list instead of
 * being merged.
 */
public class CheckinPlacesRecentFragment extends CheckinPlacesFragment implements LoaderManager.LoaderCallbacks<LoaderResult<Person>> {

	@Override
	protected void loadPlaces() {
		// initLoader reuses an existing loader with this id, so a refresh can deliver its cached
		// result again.
		getLoaderManager().initLoader(LoaderConstants.LOADER_ID_PERSON_RECENTS, null, this);
	}
	
	public void onStoriesResponse(Person person) {
		HashSet<Place> placesSet = new HashSet<Place>();
		if (person != null && person.storyevents != null) {
			for (StoryEvent e : person.storyevents) {
				// Events whose network cannot check in at a place are skipped, and so is the "nearby"
				// event (the user's own position), which no network checks in on.
				if (e == null || e.place == null || "nearby".equals(e.sn) || !SocialRequestFactory.get(null, e.sn).supportsCheckinOnPlace()) { // Only if place is available and supports checkin
					continue;
				}
				
				// Set missing data
				e.place.sn = e.sn;
				e.place.distance = FacesInHttpClient.getDistanceInMeters(e.place.lat, e.place.lon);

				placesSet.add(e.place);
			}
		}
		Place[] placesArray = placesSet.toArray(new Place[placesSet.size()]);
		Arrays.sort(placesArray);
		
		onPlacesResult(null, placesArray, null, 0);
	}
	
	@Override
	public void onPlacesResult(Exception e, Place[] places, String sn, long timestamp) {
		if (!LifecycleUtils.isFragmentFinished(this)) {
			mPlaces = places;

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
		}
	}

	@Override
	public Loader<LoaderResult<Person>> onCreateLoader(int id, Bundle args) {
		boolean forceRefresh = false;
		if (args != null) {
			forceRefresh = args.getBoolean("refresh", false);
		}
		
		String meId = FacesInHttpClient.getMePerson().id;
		return new PersonStoriesLoader(getActivity(), forceRefresh, meId, null);
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult<Person>> loader, LoaderResult<Person> result) {
		// A null result is allowed; it leads to the empty view.
		onStoriesResponse(result.result);
	}

	@Override
	public void onLoaderReset(Loader<LoaderResult<Person>> loader) {
		
	}
}
