/*
 * Implements the Twitter backend, which handles login and identity only. Authentication runs
 * through SocialLoginActivity; its result is stored through TwitterSession and later read back for
 * the token, secret, login state and the user's name. Place searches answer with empty results
 * posted through the handler, and isFriend answers at once. Most posting, social and place
 * operations do nothing or return null. login() keeps the listener that onActivityResult() later
 * calls, so the result must reach the instance that started the login.
 */
package com.obvelin.facesin.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.jobs.UpdateFacesJob;

import java.io.File;
import java.util.List;

public class TwitterRequest extends SocialRequest {

	/**
	 * Set by login() and called after a successful login result; only the last listener given is
	 * kept.
	 */
	private LoginListener mLoginListener;

	public TwitterRequest(Activity context) {
		super(context);
	}

	@Override
	public boolean supportsCheckinOnPlace() {
		return false;
	}

	@Override
	public void searchSuggestPlaces(String name, OnPlacesResultListener onPlacesResult, long page) {
	}

	@Override
	public void searchNearbyPlaces(final OnPlacesResultListener onPlacesResult) {
		// Twitter has no places: report an empty result
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Posted rather than called directly, so the listener runs later on the handler's
				// thread. The empty array with page 0 tells it there are no places.
				if (onPlacesResult != null) {
					onPlacesResult.onPlacesResult(null, new Place[0], "twitter", 0);
				}
			}
		});
	}

	@Override
	public void searchRecentPlaces(final OnPlacesResultListener onPlacesResult) {
		// Twitter has no places: report an empty result
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (onPlacesResult != null) {
					onPlacesResult.onPlacesResult(null, new Place[0], "twitter", 0);
				}
			}
		});
	}

	@Override
	public void publishStory(String msg, Place place, List<Person> people, File photo) {
	}

	@Override
	public void comment(String id, String message, OnRequestCallback callback) {
	}

	@Override
	public void like(String id, boolean like, OnRequestCallback callback) {
	}

	@Override
	public void sentFriendRequest(String id) {
	}

	@Override
	public void isFriend(String id, OnRequestCallback callback) {
		// No friend lookup here: no id comes back, so the caller shows the stories.
		if (callback != null) callback.onRequestResult(false, null);
	}

	@Override
	public boolean isLoggedIn() {
		// True once a login is cached in memory or can be read from the stored file.
		return TwitterSession.getToken(mContext) != null;
	}

	@Override
	public void loadPicture(Place p, int width, int height, ImageView iv) {
		// Shows a static map of the place's coordinates, sized to the view; p must not be null.
		String mapUrl = StringUtils.getMapUrl(p.lat, p.lon, width, height, null, 5, true);
		Picasso.with(mContext).load(mapUrl).resize(width, height).into(iv);
	}

	@Override
	public String getToken() {
		TwitterSession.TwitterAuth token = TwitterSession.getToken(mContext);
		// Returns null when no login is stored, unlike the Context overload below.
		return token != null ? token.token : null;
	}

	@Override
	public String getSecret() {
		TwitterSession.TwitterAuth token = TwitterSession.getToken(mContext);
		return token != null ? token.secret : null;
	}

	@Override
	public void onCreateFlow(Bundle savedInstanceState, Fragment fragment) {
		// Loads the stored login into TwitterSession's cache early; the returned value is
		// discarded.
		TwitterSession.getToken(mContext);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void logout() {
		AnalyticsUtils.sendEvent("Logout", "Twitter", null, null);
		// Deletes the stored file and clears the in-memory login.
		TwitterSession.saveToken(mContext, null);
	}

	@Override
	public void login(Fragment fragment, LoginListener loginListener) {
		AnalyticsUtils.sendEvent("Login click", "Twitter", null, null);
		// The listener is kept for onActivityResult(), which checks the same request code.
		mLoginListener = loginListener;
		Intent i = new Intent(mContext, SocialLoginActivity.class);
		i.putExtra("EXTRA_AUTH_URL", SocialLoginActivity.TWITTER_URL);
		// Starting from the fragment sends the result to the fragment, and otherwise to the
		// activity. That host must pass the result on to onActivityResult() here for the login to
		// be saved.
		if (fragment != null) {
			fragment.startActivityForResult(i, SocialLoginActivity.LOGIN_REQUEST_TW);
		} else {
			mContext.startActivityForResult(i, SocialLoginActivity.LOGIN_REQUEST_TW);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SocialLoginActivity.LOGIN_REQUEST_TW && resultCode == Activity.RESULT_OK) {
			// A successful result without a token extra is ignored: nothing is saved and the
			// listener is not called.
			if (data != null && data.getStringExtra("token") != null) {
				String token = data.getStringExtra("token");
				String secret = data.getStringExtra("secret");
				String name = data.getStringExtra("name");

				// Saved before the listener runs, so isLoggedIn() already returns true inside
				// onLoggedIn().
				TwitterSession.saveToken(mContext, new TwitterSession.TwitterAuth(token, secret, name));
				// Queues a refresh job for the twitter network.
				App.jobManager.addJob(new UpdateFacesJob("twitter"));
				if (mLoginListener != null) mLoginListener.onLoggedIn("twitter");
				AnalyticsUtils.sendEventSocial("twitter", "login");
			}
		}
	}

	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public int getSocialIconId() {
		return R.drawable.place_twitter;
	}

	@Override
	public int getBackgroundResource() {
		return R.drawable.tw_selector;
	}

	@Override
	public int getAddFriendIcon() {
		return R.drawable.ic_launcher_tw;
	}

	@Override
	public int getSocialColoredIconId() {
		return R.drawable.ic_launcher_tw_colored;
	}

	@Override
	public void fetchMe(final OnMeListener listener, int iconWidth, int iconHeight) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Delivers a Person with only cn filled from the stored name. Without a login, the
				// Person is empty but is still delivered with no error.
				TwitterSession.TwitterAuth token = TwitterSession.getToken(mContext);
				Person me = new Person();
				if (token != null) {
					me.cn = token.name;
				}
				if (listener != null)
					listener.onMeResult(null, me);
			}

		});
	}

	@Override
	public void fetchFriends(OnFriendsListener listener, int iconWidth, int iconHeight) {
		
	}

	@Override
	public void fetchCommentsAndLikes(OnCommentsLikesListener listener, String id, int iconWidth, int iconHeight) {
		
	}
	@Override
	public String getPlaceUrl(Place currentPlaceItem) {
		return null;
	}

	@Override
	public void sendInvite(Person p) {
	}

	@Override
	public List<Person> getFriends() {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public boolean isLoggedIn(Context context) {
		return TwitterSession.getToken(context) != null;
	}

	@Override
	public String getSnCn() {
		return "Twitter";
	}

	@Override
	public void loadPicture(Event e, int width, int height, ImageView iv) {
	}

	@Override
	public String getProfileUrl(String pid) {
		// Appends the id to a Twitter address that redirects by user id.
		return "https://twitter.com/account/redirect_by_id/" + pid;
	}

	@Override
	public String getToken(Context context) {
		// Precondition: a login is stored, since the result of getToken(context) is used without a
		// null check.
		return TwitterSession.getToken(context).token;
	}

	@Override
	public String getSecret(Context context) {
		return TwitterSession.getToken(context).secret;
	}

	@Override
	public void postCheckin(String message, String placeName, String placeId, String placeUrl, OnPostCallback callback) {
		
	}

	@Override
	public boolean supportsMentions() {
		return false;
	}

	@Override
	public boolean supportsUploadPhoto() {
		return false;
	}

	@Override
	public boolean supportsLikeAndComment() {
		return false;
	}
}
