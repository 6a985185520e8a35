package com.obvelin.facesin.checkin;

import com.obvelin.facesin.social.SocialRequestFactory;

public class CheckinPlacesNearbyFragment extends CheckinPlacesFragment {

	@Override
	protected void loadPlaces() {
		// Reset the reply count before requesting, since every reply is compared against
		// mLoggedInSns.size().
		mPlacesResults = 0;
		// Request nearby places from each logged in social network
		for (String sn : mLoggedInSns) {
			if (getActivity() == null || isDetached()) {
				return;
			}
			SocialRequestFactory.get(getActivity(), sn).searchNearbyPlaces(this);
		}
	}

}
