/*
 * Defines the base of every social-network backend. Subclasses supply search, posting, login and
 * profile operations. The shared code turns a finished check-in into a queued upload job and a
 * jump to the user's own stories, and it drives one upload notification. Notification state lives
 * in the per-instance mNotifyManager and mBuilder, which buildAndNotifyUpload() creates. Progress
 * and finish updates then run on one static single-thread executor shared by all instances, so
 * they apply in the order they were submitted. Results reach callers through listener interfaces
 * such as OnPlacesResultListener and OnRequestCallback.
 */
package com.obvelin.facesin.social;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.domain.Comment;
import com.obvelin.facesin.domain.Event;
import com.obvelin.facesin.domain.Like;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.jobs.SendCheckinJob;
import com.obvelin.facesin.notifications.NotificationsConstants;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class SocialRequest {
	private String mUsername;
	protected NotificationManager mNotifyManager;
	/**
	 * The activity that Picasso, the Toast and onCheckinFinished() use; it is replaced whenever
	 * updateContext() receives a non-null activity.
	 */
	public Activity mContext;
	/**
	 * Application context taken from mContext; it stays null when the constructor got a null
	 * activity and updateContext() has not run since.
	 */
	protected Context mApplicationContext;
	/**
	 * Subclasses post callbacks through this handler, so those callbacks run on the looper of the
	 * thread that built or last updated this request.
	 */
	protected Handler mHandler;
	protected NotificationCompat.Builder mBuilder;
	
	//we should keep the same thread for progress bar update
	private static final Executor executor = Executors.newSingleThreadExecutor();

	/**
	 * To update the context on this Request in which a callback can be called
	 * 
	 * @param context
	 */
	public void updateContext(Activity context) {
		// A null activity is ignored, so the previous context and handler are kept.
		if (context != null) {
			this.mContext = context;
			this.mApplicationContext = context.getApplicationContext();
			// A Handler built with no arguments binds to the calling thread's Looper, so this must
			// be called on a thread that has one, normally the main thread.
			this.mHandler = new Handler();
		}
	}

	public SocialRequest(Activity context) {
		this.mContext = context;
		// With a null activity, the application context and handler stay null until
		// updateContext() supplies an activity. That must happen before any subclass method that
		// posts through mHandler.
		if(context!=null){
			this.mApplicationContext = context.getApplicationContext();
			this.mHandler = new Handler();
		}
	}

	public interface OnPlacesResultListener {
		public void onPlacesResult(Exception e, Place[] places, String sn, long page);
	}
	
	public void loadSocialIcon(ImageView iv, int iconWidth, int iconHeight) {
		// Loads the subclass's icon drawable by resource id, scaled to the given size, through
		// Picasso with the current activity.
		Picasso.with(mContext).load(getSocialIconId()).resize(iconWidth, iconHeight).into(iv);
	}
	
	/**
	 * Should return true if the social network allows user to create places
	 * @return boolean indicating if the social network allows user to create places
	 */
	public boolean supportsCheckinOnPlace(){
		// Default for networks that allow a check-in on a chosen place; TwitterRequest overrides
		// it to return false.
		return true;
	}
	
	/**
	 * Should return true if the instantiated SocialRequest supports LikeAndComment() and getProfileUrl(id)
	 * @return
	 */
	public abstract boolean supportsLikeAndComment();
	
	/**
	 * Should return true if the instantiated SocialRequest supports mentions (@xxxxx).
	 * @return
	 */
	public abstract boolean supportsMentions();
	
	/**
	 * Should return true if the instantiated SocialRequest supports uploading photos.
	 * @return
	 */
	public abstract boolean supportsUploadPhoto();

	public abstract void searchSuggestPlaces(String query, OnPlacesResultListener onPlacesResult, long page);

	public abstract void searchNearbyPlaces(OnPlacesResultListener onPlacesResult);

	public abstract void searchRecentPlaces(OnPlacesResultListener onPlacesResult);

	public abstract void publishStory(String msg, Place place, List<Person> people, File photo);

	public abstract void comment(String id, String message, OnRequestCallback callback);

	public abstract void like(String id, boolean like, OnRequestCallback callback);

	public abstract void sentFriendRequest(String id);

	public abstract void isFriend(String id, OnRequestCallback callback);

	public abstract boolean isLoggedIn();

	public interface OnMeListener {
		public void onMeResult(Exception ex, Person me);
	}

	public interface OnFriendsListener {
		public void onFriendsResult(String sn, Person[] friends);
	}
	
	public interface OnCommentsLikesListener {
		public void onCommentsLikesResult(String id, Comment[] comments, Like[] likes, boolean likedByMe);
	}
	
	public interface LoginListener {
		public void onLoggedIn(String sn);
	}

	public abstract int getAddFriendIcon();

	public abstract int getBackgroundResource();

	public abstract int getSocialIconId();

	public abstract int getSocialColoredIconId();

	public abstract void fetchMe(OnMeListener listener, int iconWidth, int iconHeight);

	public abstract void fetchFriends(OnFriendsListener listener, int iconWidth, int iconHeight);
	
	public abstract void fetchCommentsAndLikes(OnCommentsLikesListener listener, String id, int iconWidth, int iconHeight);

	public abstract String getPlaceUrl(Place currentPlaceItem);

	public abstract void sendInvite(Person p);

	public abstract boolean isLoggedIn(Context context);

	public abstract String getSnCn();

	public abstract String getToken();

	public abstract String getSecret();

	public abstract String getToken(Context context);

	public abstract String getSecret(Context context);

	public abstract void onCreateFlow(Bundle savedInstanceState, Fragment fragment);

	public abstract void onStart();

	public abstract void onStop();

	public abstract void logout();

	public abstract void login(Fragment fragment, LoginListener loginListener);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void onSaveInstanceState(Bundle outState);

	public interface OnPostCallback {
		public void onRequestResult(boolean success, String id, boolean willChargeCallback);
	}
	
	public interface OnRequestCallback {
		public void onRequestResult(boolean success, String message);
	}

	public abstract void postCheckin(String message, String placeName, String placeId, String placeUrl, OnPostCallback callback);

	/**
	 * Updates the UI (e.g. going to person story screen) after checkin is done
	 * @param place
	 * @param url
	 * @param id
	 * @param msg
	 * @param sn
	 * @param photo
	 */
	public void onCheckinFinished(Place place, String url, String id, String msg, String sn, String photo) {
		// Builds the event from the arguments, queues its upload as a SendCheckinJob, then opens
		// the user's own stories with the new event attached.
		StoryEvent newEvent = new StoryEvent();
		newEvent.place = place;
		newEvent.photo = url;
		// Timestamp in whole seconds: a clock reading of 12,345 ms gives 12.
		newEvent.ts = System.currentTimeMillis() / 1000;
		newEvent.sn = sn;
		// The distance is computed from the place's coordinates, so place must not be null.
		newEvent.distance = FacesInHttpClient.getDistanceInMeters(place.lat, place.lon);
		newEvent.id = id;
		newEvent.msg = msg;
		// This assignment comes after the one from url, so the event's photo ends up as the photo
		// argument.
		newEvent.photo = photo;
		App.jobManager.addJob(new SendCheckinJob(newEvent));

		Person p = FacesInHttpClient.getMePerson();
		Intent i = new Intent(mApplicationContext, PersonStoriesActivity.class);
		i.putExtra("EXTRA_PERSON", p);
		i.putExtra("EXTRA_NEW_EVENT", newEvent);
		// NEW_TASK is needed because the intent is started from the application context rather
		// than from an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The current activity is finished only when LifecycleUtils reports it still running. The
		// stories screen is then started from the application context, which stays usable after
		// the finish.
		if(!LifecycleUtils.isAtivityFinished(mContext)){
			mContext.finish();
		}
		mApplicationContext.startActivity(i);
	}
	
	protected void buildAndNotifyUpload(){
		// Must run before updateProgressNotify() or finishAndNotifyUpload(), which use the manager
		// and builder set here. The PendingIntent wraps an empty intent as the content intent, and
		// FLAG_CANCEL_CURRENT replaces any earlier one with request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(mApplicationContext, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
		mNotifyManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mApplicationContext);
		// Calling setProgress(0, 0, true) results in a progress bar in the
		// indeterminate mode.
		mBuilder.setContentTitle(mApplicationContext.getString(R.string.check_in)).setProgress(0, 0, true)
				.setContentText(mApplicationContext.getString(R.string.upload_in_progress)).setOnlyAlertOnce(true)
				.setAutoCancel(false).setContentIntent(contentIntent).setOngoing(true).setTicker(mApplicationContext.getString(R.string.checking_in_upload_in_progress_))
				.setSmallIcon(R.drawable.ic_stat_facesin);

		// The start, progress and finish notifications share one id, so each one replaces the
		// previous one.
		mNotifyManager.notify(NotificationsConstants.SOCIAL_REQUEST_ID, mBuilder.build());
		
		// Shown with the activity context to point the user to the new notification.
		Toast.makeText(mContext, R.string.your_check_in_is_being_uploaded_check_the_notification_bar_for_progress_, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Updates the upload progress in the notification bar
	 */
	private class ProgressUpdater implements Runnable{

		/**
		 * Each queued updater holds its own snapshot, so later calls cannot change values that are
		 * still waiting.
		 */
		private ProgressUpdate update;
		public ProgressUpdater(ProgressUpdate update){
			this.update = update;
		}
		
		@Override
		public void run() {
			long max = update.max;
			// Converts progress to a whole percentage, then compares it with max. Example:
			// progress 50 of max 200 gives floor(25.0) = 25; 25 is below 200 and max exceeds 1, so
			// the bar shows 25 of 100. With max 1 and progress 1, the percentage 100 is at least
			// 1, which gives the indeterminate 'Finishing...' state. The divisor is a double, so
			// max 0 yields infinity or NaN instead of throwing.
			int progress = (int) Math.floor((update.progress/((double)update.max))*100);
			
			if(progress>=max){
				mBuilder.setProgress(0, 0, true);
				mBuilder.setContentInfo("Finishing...");
			}else if(max>1){
				mBuilder.setProgress(100, progress, false);
			}else{
				// Indeterminate progress bar
				mBuilder.setProgress(0, 0, true);
			}

			// Uses the same id as the start notification, so this one replaces it.
			mNotifyManager.notify(NotificationsConstants.SOCIAL_REQUEST_ID, mBuilder.build());
		}
		
	}
	private class ProgressUpdate{
		long progress;
		long max;
		public ProgressUpdate(long progress, long max){
			this.progress = progress;
			this.max=max;
		}
	}
	protected void updateProgressNotify(long progress, long max){
		// Queues the values on the static single-thread executor and returns at once, so updates
		// from any thread apply one at a time in call order.
		executor.execute(new ProgressUpdater(new ProgressUpdate(progress, max)));
		
	}
	
	/**
	 * Shows the finished upload in the notification bar, opening the own stories when clicked
	 * 
	 * @param message
	 */
	protected void finishAndNotifyUpload(String message) {

		// The tap target is built on the caller's thread; only the builder changes are queued
		// behind the pending progress updates.
		Person p = FacesInHttpClient.getMePerson();
		Intent notificationIntent = new Intent(App.CONTEXT, PersonStoriesActivity.class);
		notificationIntent.putExtra("EXTRA_PERSON", p);
		// The request code is the hash of the current time as a string, so each finished upload
		// gets its own PendingIntent with its person extra. FLAG_UPDATE_CURRENT refreshes the
		// extras if a code repeats.
		PendingIntent contentPi = PendingIntent.getActivity(App.CONTEXT, ("" + System.currentTimeMillis()).hashCode(), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Queued after the progress updates already submitted, which would otherwise put the bar
		// back on the finished notification.
		executor.execute(() -> {
		// Removes the bar and lets this final notification alert again.
		mBuilder.setProgress(0, 0, false);
		mBuilder.setOnlyAlertOnce(false);
		mBuilder.setTicker(message);
		mBuilder.setContentIntent(contentPi);
		// No longer ongoing, and removed when tapped, so the user can dismiss it.
		mBuilder.setOngoing(false);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentText(message);
		// Clears the 'Finishing...' label that ProgressUpdater may have set.
		mBuilder.setContentInfo("");
		// Notifies manager
		mNotifyManager.notify(NotificationsConstants.SOCIAL_REQUEST_ID, mBuilder.build());
		});
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String cn) {
		mUsername = cn;		
	}

	public abstract void loadPicture(Place place, int width, int height, ImageView iv);

	public abstract void loadPicture(Event event, int width, int height, ImageView iv);

	/**
	 * @param id
	 * @return
	 */
	public abstract String getProfileUrl(String id);

	/**
	 * Implementations may throw; TwitterRequest's version returns null.
	 */
	public abstract List<Person> getFriends() throws Exception;

	
}
