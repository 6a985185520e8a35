/*
 * Implements SocialRequest as an inert provider that supplies an action icon and a display name.
 * It reports the user as logged out, returns null for tokens, friends and URLs, returns 0 for the
 * other resource ids and false for every supports query. Every lifecycle, login, fetch, search and
 * posting call returns without doing anything, so the listener or callback passed in is never
 * invoked.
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

public class EventbriteRequest extends SocialRequest {

	public EventbriteRequest(Activity context) {
		super(context);
	}

	@Override
	public int getSocialIconId() {
		return R.drawable.ic_action_eventbride;
	}

	@Override
	public int getSocialColoredIconId() {
		// 0 is not a valid Android resource id, so callers must treat it as no coloured icon.
		return 0;
	}

	@Override
	public int getBackgroundResource() {
		// 0 again means no background resource.
		return 0;
	}

	@Override
	public int getAddFriendIcon() {
		// 0 means no add-friend icon.
		return 0;
	}

	@Override
	public boolean isLoggedIn() {
		// Both overloads return false whatever context is passed.
		return false;
	}

	@Override
	public boolean isLoggedIn(Context c) {
		return false;
	}

	@Override
	public String getToken(Context context) {
		// Both token and secret getters return null with or without a context, so callers must
		// null-check them.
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
	 * Lifecycle hooks, from creation to saving state, leave no state behind.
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
	 * loginListener is never called, so a caller waiting for a login result gets none.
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
	 * The callback is never called, so friendship is never confirmed or denied.
	 */
	@Override
	public void isFriend(String socialUserId, OnRequestCallback callback) {

	}

	@Override
	public void sentFriendRequest(String socialUserId) {

	}

	/**
	 * Neither fetchFriends nor fetchMe calls its listener, and the icon sizes are ignored.
	 */
	@Override
	public void fetchFriends(OnFriendsListener listener, int iconWidth, int iconHeight) {

	}

	@Override
	public List<Person> getFriends() throws Exception {
		// Returns null rather than an empty list, and never actually throws despite the declared
		// Exception.
		return null;
	}

	@Override
	public void fetchMe(OnMeListener listener, int iconWidth, int iconHeight) {

	}

	/**
	 * No comments or likes are delivered, and the listener is not called.
	 */
	@Override
	public void fetchCommentsAndLikes(OnCommentsLikesListener listener, String sn_id, int iconWidth, int iconHeight) {

	}

	@Override
	public void like(String sn_id, boolean isLiked, OnRequestCallback callback) {

	}

	@Override
	public void comment(String sn_id, String message, OnRequestCallback callback) {

	}

	/**
	 * All three place searches return without calling the listener, so no result list arrives.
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
	 * The check-in is not posted and the callback gets no success or failure.
	 */
	@Override
	public void postCheckin(String comment, String title, String url, String imageUrl,
			OnPostCallback callback) {

	}

	@Override
	public void publishStory(String message, Place place, List<Person> friends, File media) {

	}

	@Override
	public String getPlaceUrl(Place p) {
		// Null place and profile URLs mean no link is available.
		return null;
	}

	@Override
	public String getProfileUrl(String id) {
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
		// Display name of this provider.
		return "Eventbrite";
	}
}
