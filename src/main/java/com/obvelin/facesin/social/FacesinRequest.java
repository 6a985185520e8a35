/*
 * Implements SocialRequest for the app's own network. It supplies its icons, the launcher icon,
 * the app colour, a fixed place URL and the display name FacesIn. It reports the user as logged
 * out, returns null tokens, friends and profile URLs, and false for every supports query. Every
 * lifecycle, login, fetch, search and posting call returns without effect, so the listener or
 * callback passed in is never invoked.
 */
package com.obvelin.facesin.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.obvelin.facesin.R;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;

import java.io.File;
import java.util.List;

public class FacesinRequest extends SocialRequest {

	public FacesinRequest(Activity context) {
		super(context);
	}

	@Override
	public int getSocialIconId() {
		// Action icon for this network; the coloured variant and the add-friend icon both reuse
		// the launcher icon.
		return R.drawable.ic_action_social_group_light;
	}

	@Override
	public int getSocialColoredIconId() {
		return R.drawable.ic_launcher;
	}

	@Override
	public int getBackgroundResource() {
		// A colour resource id rather than a drawable, so callers must apply it as a colour
		// resource.
		return R.color.appColor;
	}

	@Override
	public int getAddFriendIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	public boolean isLoggedIn() {
		// Both overloads report logged out whatever context is passed.
		return false;
	}

	@Override
	public boolean isLoggedIn(Context c) {
		return false;
	}

	@Override
	public String getToken(Context context) {
		// Token and secret are null with or without a context, so callers must null-check them.
		return null;
	}

	@Override
	public String getSecret(Context context) {
		return null;
	}

	@Override
	public String getToken() {
		return null;
	}

	@Override
	public String getSecret() {
		return null;
	}

	/**
	 * Lifecycle hooks keep no state between calls.
	 */
	@Override
	public void onCreateFlow(Bundle savedInstanceState, Fragment fragment) {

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

	/**
	 * loginListener is never called, so no login result is delivered.
	 */
	@Override
	public void login(Fragment fragment, LoginListener loginListener) {

	}

	@Override
	public void logout() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void sendInvite(Person p) {

	}

	/**
	 * The callback is never called, so friendship stays unknown.
	 */
	@Override
	public void isFriend(String socialUserId, OnRequestCallback callback) {

	}

	@Override
	public void sentFriendRequest(String socialUserId) {

	}

	/**
	 * Neither fetch method calls its listener, and the icon sizes are ignored.
	 */
	@Override
	public void fetchFriends(OnFriendsListener listener, int iconWidth, int iconHeight) {

	}

	@Override
	public List<Person> getFriends() {
		// Returns null, not an empty list, and declares no checked exception.
		return null;
	}

	@Override
	public void fetchMe(OnMeListener listener, int iconWidth, int iconHeight) {

	}

	/**
	 * No comments or likes are loaded and the listener is not called.
	 */
	@Override
	public void fetchCommentsAndLikes(OnCommentsLikesListener listener, String postId, int iconWidth, int iconHeight) {

	}

	/**
	 * like and comment send nothing and give the callback no result.
	 */
	@Override
	public void like(String postId, boolean isLiked, OnRequestCallback callback) {

	}

	@Override
	public void comment(String postId, String message, OnRequestCallback callback) {

	}

	/**
	 * None of the three place searches calls its listener.
	 */
	@Override
	public void searchSuggestPlaces(String text, OnPlacesResultListener l, long timestamp) {

	}

	@Override
	public void searchNearbyPlaces(OnPlacesResultListener l) {

	}

	@Override
	public void searchRecentPlaces(OnPlacesResultListener l) {

	}

	/**
	 * Nothing is posted and the callback gets no success or failure.
	 */
	@Override
	public void postCheckin(String comment, String title, String url, String imageUrl,
			OnPostCallback callback) {

	}

	@Override
	public void publishStory(String comment, Place place, List<Person> friends, File picture) {

	}

	@Override
	public String getPlaceUrl(Place p) {
		// The same fixed URL is returned for every place, including null.
		return "http://social-app.example";
	}

	@Override
	public String getProfileUrl(String id) {
		// Null means no profile link is available for any id.
		return null;
	}

	@Override
	public boolean supportsUploadPhoto() {
		// All three capability checks return false, so callers that test them disable photo
		// upload, likes, comments and mentions.
		return false;
	}

	@Override
	public boolean supportsLikeAndComment() {
		return false;
	}

	@Override
	public boolean supportsMentions() {
		return false;
	}

	/**
	 * Both loadPicture overloads leave the ImageView untouched.
	 */
	@Override
	public void loadPicture(Place place, int maxWidth, int maxHeight, ImageView iv) {

	}

	@Override
	public void loadPicture(Event event, int maxWidth, int maxHeight, ImageView iv) {

	}

	@Override
	public String getSnCn() {
		return "FacesIn";
	}

}
