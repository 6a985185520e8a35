/*
 * Connects the app's SocialRequest contract to Meetup, using a token kept by MeetupSession. The
 * real work is limited to the own profile, login and logout. fetchMe reads the member profile
 * through Ion. login opens SocialLoginActivity and stores the listener; onActivityResult then
 * saves the returned token, queues UpdateFacesJob and notifies that listener. Place searches
 * answer through mHandler with no places, while friends, comments, likes and posting do nothing.
 */
package com.obvelin.facesin.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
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
import java.util.Locale;

public class MeetupRequest extends SocialRequest {
	/**
	 * Written by login and read by onActivityResult; only the latest login's listener is kept.
	 */
	private LoginListener mLoginListener;
	
	// Me & own cards
	private static final String ME_URL = "https://api.meetup.com/2/member/self?access_token=%s";
	
	// Friends & Followers
	/// NOT SUPPORTED

	// Places
	/// NOT SUPPORTED

	// Likes & Comments
	/// NOT SUPPORT
		

	/************************************
	 * CONSTRUCTOR
	 ************************************/
	public MeetupRequest(Activity context) {
		super(context);
	}

	/************************************
	 * FRIENDS
	 ************************************/
	/** Send message or friend request to person. Not supported */
	@Override
	public void sendInvite(Person p) {
	}

	/** Fetch friends. Not supported */
	@Override
	public void fetchFriends(OnFriendsListener listener, int startIndex, int limit) {
	}

	/** Fetch own immediate people data */
	@Override
	public void fetchMe(final OnMeListener listener, int width, int height) {
		// With no token, no request is made and the listener is never called.
		final String token = getToken();
		if (token != null) {
			String url = String.format(Locale.US, ME_URL, token);
			Ion.with(App.CONTEXT).load(url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception exception, JsonObject result) {
					// A body counts as a profile only when it has a name key. A null listener also
					// falls to the else branch, which then does nothing.
					if (exception == null && result != null && result.has("name") && listener != null) {
						Person p = new Person();
						p.id = result.get("id").getAsString();
						p.cn = result.get("name").getAsString();
						// The photo is optional; without photo or photo_link, p.photo keeps its
						// default value.
						if(result.has("photo")) {
							JsonObject photo = result.getAsJsonObject("photo");
							if(photo.has("photo_link")) {
								p.photo = photo.get("photo_link").getAsString();
							}
						}
						// exception is always null on this branch.
						listener.onMeResult(exception, p);
					} else {
						if (listener != null) {
							// Failures and bodies without a name report a null person. exception
							// can itself be null here when the request succeeded but the body
							// lacked name.
							listener.onMeResult(exception, null);
						}
					}
				}
			});
		}
	}
	
	/** Not supported */
	@Override
	public void fetchCommentsAndLikes(OnCommentsLikesListener listener, String postId, int start, int limit) {
		// Not supported
	}

	/** Not supported */
	@Override
	public void searchSuggestPlaces(String query, OnPlacesResultListener listener, long timestamp) {
		// Not supported
	}

	/** Not supported, answers with no places */
	@Override
	public void searchNearbyPlaces(final OnPlacesResultListener listener) {
		// Posted to mHandler, so the empty answer, tagged "meetup" with a count of 0, arrives
		// after this method returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPlacesResult(null, new Place[0], "meetup", 0);
				}
			}
		});
	}

	/** Not supported, answers with no places */
	@Override
	public void searchRecentPlaces(final OnPlacesResultListener listener) {
		// Gives the same deferred empty answer as searchNearbyPlaces.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPlacesResult(null, new Place[0], "meetup", 0);
				}
			}
		});
	}

	/** Not supported */
	@Override
	public void publishStory(String message, Place place, List<Person> friends, File photo) {
	}

	@Override
	public void loadPicture(Place p, int width, int height, ImageView iv) {		
		// Builds the URL with StringUtils.getMapUrl from the place's lat and lon plus the extra
		// arguments 5 and true. Picasso then loads it, resizes it to width by height and sets it
		// into iv.
		String photoUrl = StringUtils.getMapUrl(p.lat, p.lon, width, height, null, 5, true);
		Picasso.with(mContext).load(photoUrl).resize(width, height).into(iv);
	}

	@Override
	public void comment(String postId, String message, OnRequestCallback callback) {
		// Not supported yet
	}

	@Override
	public void like(String postId, boolean like, OnRequestCallback callback) {
		// Not supported yet
	}

	/** Not supported */
	@Override
	public void sentFriendRequest(String personId) {
	}

	/** Not supported */
	@Override
	public void postCheckin(String comment, String title, String url, String imageUrl, OnPostCallback callback) {
	}

	/** Not supported */
	@Override
	public void isFriend(String personId, OnRequestCallback callback) {
		// No friend lookup here: no id comes back, so the caller shows the stories.
		if (callback != null) callback.onRequestResult(false, null);
	}

	@Override
	public boolean isLoggedIn() {
		// Logged in means MeetupSession yields a token, either from memory or from its file.
		String token = getToken();
		return token != null;
	}
	
	@Override
	public boolean isLoggedIn(Context context) {
		// The context argument is ignored, exactly as in isLoggedIn().
		String token = getToken();
		return token != null;
	}

	@Override
	public boolean supportsCheckinOnPlace() {
		return false;
	}

	@Override
	public boolean supportsUploadPhoto() {
		return false;
	}

	@Override
	public boolean supportsLikeAndComment() {
		// Reports false, in line with comment and like, which are empty here.
		return false;
	}

	
	/** Not supported */
	@Override
	public List<Person> getFriends() {
		return null;
	}

	@Override
	public String getToken() {
		return MeetupSession.getToken(App.CONTEXT);
	}

	@Override
	public String getSecret() {
		return null;
	}

	@Override
	public void onCreateFlow(Bundle savedInstanceState, Fragment fragment) {
	}

	@Override
	public void logout() {
		AnalyticsUtils.sendEvent("Logout", "Meetup", null, null);
		// Passing null deletes the token file and clears the cached copy, so isLoggedIn turns
		// false at once.
		MeetupSession.saveToken(App.CONTEXT, null);
	}

	@Override
	public void login(Fragment fragment, LoginListener loginListener) {
		AnalyticsUtils.sendEvent("Login click", "Meetup", null, null);

		// Stored so onActivityResult can tell this listener when the token arrives.
		mLoginListener = loginListener;
		Intent intent = new Intent(mContext, SocialLoginActivity.class);
		// SocialLoginActivity gets the Meetup auth URL, and its result returns under
		// LOGIN_REQUEST_MU.
		intent.putExtra("EXTRA_AUTH_URL", SocialLoginActivity.MEETUP_URL);
		
		// From a fragment, the result goes to that fragment's onActivityResult; otherwise the
		// constructor's Activity receives it.
		if (fragment != null) {
			fragment.startActivityForResult(intent, SocialLoginActivity.LOGIN_REQUEST_MU);
		} else {
			mContext.startActivityForResult(intent, SocialLoginActivity.LOGIN_REQUEST_MU);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only LOGIN_REQUEST_MU with RESULT_OK and a non-null token extra is handled. Any other
		// result leaves the session unchanged and the listener uncalled.
		if(requestCode == SocialLoginActivity.LOGIN_REQUEST_MU) {
			if(resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("token") != null) {
				String token = data.getStringExtra("token");
				// The token is stored before the faces job is queued and the listener notified, so
				// both see a logged-in session.
				MeetupSession.saveToken(mContext, token);
				
				App.jobManager.addJob(new UpdateFacesJob("meetup"));
				if (mLoginListener != null) mLoginListener.onLoggedIn("meetup");
				AnalyticsUtils.sendEventSocial("meetup", "login");
			}
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public int getSocialIconId() {
		return R.drawable.ic_place_meetup;
	}
	
	@Override
	public int getSocialColoredIconId() {
		return R.drawable.ic_launcher_mu_color;
	}

	@Override
	public int getBackgroundResource() {
		return R.drawable.mu_selector;
	}

	@Override
	public int getAddFriendIcon() {
		return R.drawable.ic_launcher_meetup;
	}
	
	@Override
	public void loadPicture(Event e, int width, int height, ImageView iv) {
		
	}

	@Override
	public String getPlaceUrl(Place currentPlaceItem) {
		return null;
	}

	@Override
	public String getSnCn() {
		return "Meetup";
	}

	@Override
	public String getProfileUrl(String id) {
		// The id is appended as given, with no encoding.
		return "http://www.meetup.com/members/" + id;
	}

	@Override
	public String getToken(Context context) {
		// Reads with App.CONTEXT, not with the context argument.
		return MeetupSession.getToken(App.CONTEXT);
	}

	@Override
	public String getSecret(Context context) {
		return null;
	}

	@Override
	public boolean supportsMentions() {
		return false;
	}
}
