/*
 * Connects the app's SocialRequest contract to Instagram, using an access token kept by
 * InstagramSession. fetchMe, fetchCommentsAndLikes, comment and like each build a URL with the
 * token, call it through Ion and answer their listener from the Ion callback. checkResultSuccess
 * and the three parsers turn the JSON into a success flag, Comment and Like arrays and a liked
 * flag. login opens SocialLoginActivity and keeps the listener; onActivityResult then saves the
 * returned token, queues UpdateFacesJob and notifies that listener. Place searches answer through
 * mHandler with no places, and friends, invites and posting do nothing.
 */
package com.obvelin.facesin.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Comment;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.Like;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.jobs.UpdateFacesJob;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class InstagramRequest extends SocialRequest {

	public InstagramRequest(Activity context) {
		super(context);
	}

	@Override
	public boolean supportsMentions() {
		return false;
	}

	/**
	 * Written by login and read by onActivityResult; it holds only the listener from the most
	 * recent login call.
	 */
	private LoginListener mLoginListener;
	/**
	 * Each template is filled through String.format with Locale.US; the media templates take the
	 * post id first and the token second, so the token always travels in the query string.
	 */
	private static final String URL_ME = "https://api.instagram.com/v1/users/self?access_token=%s";
	private static final String MEDIA_COMMENT_URL = "https://api.instagram.com/v1/media/%s/comments?access_token=%s";
	private static final String MEDIA_LIKE_URL = "https://api.instagram.com/v1/media/%s/likes?access_token=%s";
	private static final String GET_MEDIA_BY_ID_URL = "https://api.instagram.com/v1/media/%s?access_token=%s";

	@Override
	public void sendInvite(Person p) {
		// Not support
	}

	@Override
	public void fetchFriends(OnFriendsListener listener, int startIndex, int limit) {
		// Not support
	}

	@Override
	public void fetchMe(final OnMeListener listener, int accountWidth, int accountHeight) {
		// With no token, no request is made and the listener is never called.
		String token = getToken();
		if (token != null) {
			String url = String.format(Locale.US, URL_ME, token);
			Ion.with(mContext).load(url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception ex, JsonObject result) {
					// For success the body needs a meta object whose code is 200. For example, a
					// response whose meta.code is 400 arrives with ex still null and goes to the
					// else branch, so the listener then gets both arguments null.
					if (ex == null && result != null && result.has("meta") && result.getAsJsonObject("meta").get("code").getAsInt() == 200) {
						JsonObject data = result.getAsJsonObject("data");
						Person p = new Person();
						p.id = data.get("id").getAsString();
						p.cn = data.get("username").getAsString();
						p.photo = data.get("profile_picture").getAsString();
						// Tags the person with the network key "instagram", the same key used for
						// place results and the login job.
						p.sn = "instagram";

						if (listener != null) {
							listener.onMeResult(null, p);
						}
					} else {
						if (listener != null) {
							listener.onMeResult(ex, null);
						}
					}
				}
			});
		}
	}

	@Override
	public void fetchCommentsAndLikes(final OnCommentsLikesListener listener, String postId, int startIndex, int endIndex) {
		String token = getToken();
		if (token != null && postId != null) {
			// postId goes before the token because the media-by-id template has the id first.
			String url = String.format(Locale.US, GET_MEDIA_BY_ID_URL, postId, token);
			Ion.with(App.CONTEXT).load(url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception ex, JsonObject result) {
					boolean success = checkResultSuccess(ex, result);
					if (!success) {
						if(listener != null) {
							// Errors reach the listener as a string, not an exception; "error"
							// covers both a failed request and a meta code other than 200.
							listener.onCommentsLikesResult("error", null, null, false);
						}
					} else {
						// Each parser tolerates missing keys by returning an empty array or false,
						// so a media object without comments or likes still reports success.
						JsonObject data = result.get("data").getAsJsonObject();						
						Comment[] comments = getCommentsFromData(data);
						Like[] likes = getLikesFromData(data);
						boolean liked = getIsLikedFromData(data);
						
						if (listener != null) {
							listener.onCommentsLikesResult(null, comments, likes, liked);
						}		
					}
				}
			});
		} else {
			if(listener != null) {
				// A missing token and a missing postId share this message, and the listener is
				// answered before this method returns.
				listener.onCommentsLikesResult("Not logged in", null, null, false);
			}
		}		
	}
	
	protected boolean getIsLikedFromData(JsonObject data) {
		// An absent user_has_liked key counts as not liked.
		return data != null && data.has("user_has_liked") && data.get("user_has_liked").getAsBoolean();
	}

	/**
	 * The array is sized by likes.count, not by the list actually returned. With count 12 and four
	 * entries in likes.data, slots 0 to 3 hold Like objects and slots 4 to 11 stay null.
	 */
	protected Like[] getLikesFromData(JsonObject data) {
		Like[] likes;
		if (data != null && data.has("likes")) {
			JsonObject likesObj = data.get("likes").getAsJsonObject();
			// Without a count key the result is empty, even if a data list is present.
			if (!likesObj.has("count")) {
				likes = new Like[0];
			} else {
				int count = likesObj.get("count").getAsInt();
				likes = new Like[count];
				if (likesObj.has("data")) {
					JsonArray likesArray = likesObj.get("data").getAsJsonArray();
					for (int i = 0; i < likesArray.size(); i++) {
						JsonObject likeData = likesArray.get(i).getAsJsonObject();
						Like l = new Like();
						l.id = likeData.get("id").getAsString();
						// The name comes from full_name, not from username.
						l.name = likeData.get("full_name").getAsString();
						likes[i] = l;
					}
				}
			}
		} else {
			likes = new Like[0];
		}
		return likes;
	}

	protected Comment[] getCommentsFromData(JsonObject data) {
		Comment[] comments;
		if (data != null && data.has("comments")) {
			JsonObject commentsObj = data.get("comments").getAsJsonObject();
			if (!commentsObj.has("count")) {
				comments = new Comment[0];
			} else {
				int count = commentsObj.get("count").getAsInt();
				// As with likes, the length is the total count, and slots past the entries in
				// comments.data stay null.
				comments = new Comment[count];
				if (commentsObj.has("data")) {
					JsonArray commentsArray = commentsObj.get("data").getAsJsonArray();
					for (int i = 0; i < commentsArray.size(); i++) {
						JsonObject commentData = commentsArray.get(i).getAsJsonObject();
						JsonObject fromObj = commentData.get("from").getAsJsonObject();
						Comment c = new Comment();
						// Author id, name and photo come from the nested from object; created_time
						// is read as a long.
						c.author_photo = fromObj.get("profile_picture").getAsString();
						c.createdAt = commentData.get("created_time").getAsLong();
						c.from = new Comment.CommentAuthor();
						c.from.id = fromObj.get("id").getAsString();
						c.from.name = fromObj.get("full_name").getAsString();
						// message and text both get the same comment text.
						c.message = commentData.get("text").getAsString();
						c.text = commentData.get("text").getAsString();
						comments[i] = c;
					}
				}
			}
		} else {
			comments = new Comment[0];
		}
		return comments;
	}

	/**
	 * Shared by fetchCommentsAndLikes, comment and like to turn an Ion result into one boolean. It
	 * is true only with no exception, a body, and meta.code equal to 200.
	 */
	protected boolean checkResultSuccess(Exception ex, JsonObject result) {
		boolean success = false;
		if(ex == null && result != null) {
			JsonObject meta = result.get("meta").getAsJsonObject();
			if(meta != null && meta.has("code") && meta.get("code").getAsInt() == 200) {
				success = true;
			}
		}
		return success;
	}

	@Override
	public void searchSuggestPlaces(String query, OnPlacesResultListener listener, long timestamp) {
		// Not support
	}

	@Override
	public void searchNearbyPlaces(final OnPlacesResultListener listener) {
		// Posting to mHandler means the listener runs after this method returns, with zero places,
		// the key "instagram" and a count of 0.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPlacesResult(null, new Place[0], "instagram", 0);
				}
			}
		});
	}

	@Override
	public void searchRecentPlaces(final OnPlacesResultListener listener) {
		// Gives the same empty, deferred answer as searchNearbyPlaces.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPlacesResult(null, new Place[0], "instagram", 0);
				}
			}
		});
	}

	@Override
	public void publishStory(String actionLink, Place place, List<Person> friends, File photo) {
		// Not support
	}

	@Override
	public void loadPicture(Place p, int width, int height, ImageView iv) {
		// The picture URL comes from StringUtils.getMapUrl using the place's lat and lon; Picasso
		// loads it, resizes it to width by height and sets it into iv.
		String url = StringUtils.getMapUrl(p.lat, p.lon, width, height, null);
		Picasso.with(mContext).load(url).resize(width, height).into(iv);
	}

	@Override
	public void comment(final String postId, String message, final OnRequestCallback callback) {
		String token = getToken();
		if (token != null && postId != null) {
			String url = String.format(Locale.US, MEDIA_COMMENT_URL, postId, token);
			// Sends the token both in the URL and as a form field, along with the text. The
			// callback gets checkResultSuccess's verdict and the same postId.
			Ion.with(App.CONTEXT).load("POST", url).setBodyParameter("access_token", token).setBodyParameter("text", message).asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {

						@Override
						public void onCompleted(Exception ex, JsonObject result) {
							// Prints the raw exception and response to standard output on every
							// completion.
							System.out.println("Instagram comment: Ex: " + ex + ", Result: " + result);
							if (callback != null) {
								callback.onRequestResult(checkResultSuccess(ex, result), postId);
							}
						}
					});
		} else {
			if (callback != null) {
				// Without a token or postId, the callback fails at once with the given postId.
				callback.onRequestResult(false, postId);
			}
		}
	}

	@Override
	public void like(final String postId, boolean like, final OnRequestCallback callback) {
		String token = getToken();
		if (token != null && postId != null) {
			String method;
			// When like is true, a POST adds the like; when it is false, a DELETE on the same URL
			// removes it.
			if(like) {
				method = "POST";
			} else {
				method = "DELETE";
			}
			String url = String.format(Locale.US, MEDIA_LIKE_URL, postId, token);
			// Only the token is sent as a body field, and the outcome is judged by
			// checkResultSuccess.
			Ion.with(App.CONTEXT).load(method, url).setBodyParameter("access_token", token).asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {

						@Override
						public void onCompleted(Exception ex, JsonObject result) {
							if (callback != null) {
								callback.onRequestResult(checkResultSuccess(ex, result), postId);
							}
						}
					});
		} else {
			if (callback != null) {
				callback.onRequestResult(false, postId);
			}
		}
	}

	@Override
	public void sentFriendRequest(String personId) {
		// Not support
	}

	@Override
	public void postCheckin(String comment, String title, String url, String imageUrl, OnPostCallback callback) {
		// Not support
	}

	@Override
	public void isFriend(String personId, OnRequestCallback callback) {
		// Not support: no id comes back, so the caller shows the stories.
		if (callback != null) callback.onRequestResult(false, null);
	}

	@Override
	public boolean isLoggedIn() {
		// Logged in means InstagramSession yields a non-null token, either from memory or from its
		// file.
		String token = InstagramSession.getToken(App.CONTEXT);
		return token != null;
	}
	
	@Override
	public boolean isLoggedIn(Context context) {
		return isLoggedIn();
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
		return true;
	}

	@Override
	public List<Person> getFriends() {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public String getToken() {
		return InstagramSession.getToken(App.CONTEXT);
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
		AnalyticsUtils.sendEvent("Logout", "Instagram", null, null);
		// Passing null deletes the token file and clears the cached copy, so isLoggedIn turns
		// false at once.
		InstagramSession.saveToken(App.CONTEXT, null);
	}

	@Override
	public void login(Fragment fragment, LoginListener loginListener) {
		AnalyticsUtils.sendEvent("Login click", "Instagram", null, null);
		// Kept so onActivityResult can report the login later; a second login call replaces it.
		mLoginListener = loginListener;
		Intent intent = new Intent(mContext, SocialLoginActivity.class);
		// SocialLoginActivity gets the Instagram auth URL as EXTRA_AUTH_URL, and its result
		// returns under LOGIN_REQUEST_IG.
		intent.putExtra("EXTRA_AUTH_URL", SocialLoginActivity.INSTAGRAM_URL);

		// Starting from the fragment sends the result to that fragment's onActivityResult;
		// otherwise the Activity given to the constructor receives it.
		if (fragment != null) {
			fragment.startActivityForResult(intent, SocialLoginActivity.LOGIN_REQUEST_IG);
		} else {
			mContext.startActivityForResult(intent, SocialLoginActivity.LOGIN_REQUEST_IG);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only LOGIN_REQUEST_IG with RESULT_OK and a non-null token extra is handled. A cancelled
		// login leaves the session unchanged and the listener is not called.
		if (requestCode == SocialLoginActivity.LOGIN_REQUEST_IG) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("token") != null) {
				String token = data.getStringExtra("token");
				// The token is saved before the job is queued and the listener is told, so both
				// already see a logged-in session.
				InstagramSession.saveToken(App.CONTEXT, token);

				App.jobManager.addJob(new UpdateFacesJob("instagram"));
				if (mLoginListener != null) mLoginListener.onLoggedIn("instagram");
				AnalyticsUtils.sendEventSocial("instagram", "login");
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
		return R.drawable.ic_place_instagram;
	}

	@Override
	public int getSocialColoredIconId() {
		return R.drawable.ic_launcher_instagram_colored;
	}

	@Override
	public int getBackgroundResource() {
		return R.drawable.ig_selector;
	}

	@Override
	public int getAddFriendIcon() {
		return R.drawable.ic_launcher_ig;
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
		return "Instagram";
	}

	@Override
	public String getProfileUrl(String id) {
		// The id is appended as given, with no encoding.
		return "http://instagram.com/" + id;
	}

	@Override
	public String getToken(Context context) {
		// Unlike getToken(), this reads with the context argument.
		return InstagramSession.getToken(context);
	}
	
	@Override
	public String getSecret(Context context) {
		return null;
	}
}
