/*
 * Shows one story event for a person as a card, lets the user like or unlike it and post comments
 * on the event's social network, and lists who else was at the event's place. onCreate reads the
 * event and person from the intent and sizes the card. Unless the network is "faces.in", it wires
 * the like and comment controls and then restores or fetches comments and likes. Finally it fills
 * the card and starts the place-persons loader. Network callbacks update mLikes, mComments and the
 * on-screen counters, then queue an UpdateStoryEventJob through sendCountersUpdate. A notification
 * action (like or comment) runs once, on the first comments/likes result, and onBackPressed hands
 * the counts and liked state back to the caller.
 */
package com.obvelin.facesin.storyline;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.backend.NetworkUtils;
import com.obvelin.facesin.backend.NotificationsProvider;
import com.obvelin.facesin.custom.RoundedImageView;
import com.obvelin.facesin.domain.Comment;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.domain.Like;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.jobs.SendFeedbackJob;
import com.obvelin.facesin.jobs.UpdateStoryEventJob;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.loaders.PlacePersonsLoader;
import com.obvelin.facesin.notifications.NotificationsConstants;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;

import java.util.Locale;

/**
 * Receives comments/likes results from SocialRequest and persons results from PlacePersonsLoader
 * on the same activity instance.
 */
public class StoryActivity extends
		ActionBarActivity implements SocialRequest.OnCommentsLikesListener, LoaderManager.LoaderCallbacks<LoaderResult<Person[]>> {

	/**
	 * Required serialized StoryEvent; onCreate finishes the activity when it is absent.
	 */
	public final static String EXTRA_STORY_EVENT = "EXTRA_STORY_EVENT";
	public final static String EXTRA_PERSON = "EXTRA_PERSON";
	/**
	 * Result extras filled in by onBackPressed for the calling activity.
	 */
	public final static String EXTRA_STORY_ID = "EXTRA_STORY_ID";
	public final static String EXTRA_NUM_LIKES = "EXTRA_NUM_LIKES";
	public final static String EXTRA_NUM_COMMENTS = "EXTRA_NUM_COMMENTS";
	public final static String EXTRA_LIKED = "EXTRA_LIKED";
	/**
	 * Intent actions; onCommentsLikesResult runs the like flow for ACTION_LIKE and the comment
	 * flow for any other non-null action.
	 */
	public final static String ACTION_COMMENT = "ACTION_COMMENT";
	public final static String ACTION_LIKE = "ACTION_LIKE";
	/**
	 * Comment author photo size in pixels, 32dp.
	 */
	private int mPhotoSize;
	/**
	 * Bundle keys that keep loaded likes, comments and the action flag across rotation.
	 */
	public final static String SAVE_LIKES = "SAVE_LIKES";
	public final static String SAVE_COMMENTS = "SAVE_COMMENTS";
	public final static String SAVE_ACTION_DONE = "SAVE_ACTION_DONE";

	private StoryEvent mEvent;
	private Person mPerson;
	/**
	 * Only the length is read; after a like toggle the array is replaced by a new one whose
	 * entries are null.
	 */
	private Like[] mLikes;
	/**
	 * Taken from "EXTRA_DELETE_ID" and sent as the id in notification feedback.
	 */
	private String mNotifId;
	/**
	 * Intent action; non-null means the screen was opened from a notification action.
	 */
	private String mAction;
	/**
	 * Card content size passed to populateCard, and the tint applied to the like icon when liked.
	 */
	private int mWidth, mHeight, mAppColor;
	private StoryViewHolder viewHolder;
	private Comment[] mComments;
	private EditText mEtComment;
	private ScrollView mScrollView;
	private View buttonLike;
	private ImageView ivLike;
	/**
	 * Set once the notification action has run, so it is not repeated after rotation or a later
	 * result.
	 */
	private boolean mActionPerformed;
	/**
	 * Face thumbnail size, 44dp, used both for inflated faces and for loader image sizes.
	 */
	private int facesSize;

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsUtils.sendScreenView(null);
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra(EXTRA_NUM_LIKES, mLikes != null ? mLikes.length : 0);
		data.putExtra(EXTRA_NUM_COMMENTS, mComments != null ? mComments.length : 0);
		data.putExtra(EXTRA_STORY_ID, mEvent.id);
		data.putExtra(EXTRA_LIKED, mEvent.liked);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtils.sendScreenView("Story screen");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		View layout = LayoutInflater.from(this).inflate(R.layout.person_storyline_item_comments, null, false);
		setContentView(layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		viewHolder = StoryViewHolder.initViewHolder(layout);
		mEvent = (StoryEvent) getIntent().getSerializableExtra(EXTRA_STORY_EVENT);
		mAction = getIntent().getAction();

		if (getIntent() != null) {
			mNotifId = getIntent().getStringExtra("EXTRA_DELETE_ID");
		}

		// The category "EXTRA_DELETE_UNREAD" triggers "open" and "useful" feedback, while a
		// boolean extra of the same name is checked separately before clearing unread.
		if (getIntent() != null && getIntent().hasCategory("EXTRA_DELETE_UNREAD")) {
			AnalyticsUtils.sendEvent("Notification opened", "Story notification opened", null, null);
			SendFeedbackJob.send(new Feedback("notification", mNotifId, "open"));
			SendFeedbackJob.send(new Feedback("notification", mNotifId, "useful"));
		}

		mPerson = (Person) getIntent().getSerializableExtra(EXTRA_PERSON);
		// populateCard and the loader read the event through mPerson.storyevent, so it must be
		// attached here.
		mPerson.storyevent = mEvent;

		mScrollView = (ScrollView) findViewById(R.id.scroll);
		mEtComment = (EditText) findViewById(R.id.editTextComment);
		mAppColor = getResources().getColor(R.color.appColor);

		final float density = getResources().getDisplayMetrics().density;
		int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.person_storyline_horizontal_margin) * 2;
		int screenW = getResources().getDisplayMetrics().widthPixels;
		int cardH = getResources().getDimensionPixelSize(R.dimen.person_storyline_item_height);
		// With density 2, screenW 720 and a 16px margin doubled to 32, padding is 64 and mWidth is
		// 720 - 32 - 64 = 624.
		final int padding = (int) (32 * density);
		mWidth = screenW - horizontalMargin - padding;
		// mHeight also drops a 48dp band; with density 2 and cardH 400 this gives 400 - 64 - 96 =
		// 240.
		mHeight = (int) (cardH - padding - 48 * density);
		mPhotoSize = (int) (32 * getResources().getDisplayMetrics().density);

		findViewById(R.id.buttonCommentSend).setOnClickListener(onSendListener);

		// Likes and comments only exist for events from other networks.
		if (!mPerson.storyevent.sn.equals("faces.in")) {
			View comments_container = findViewById(R.id.comment_container);
			if (comments_container != null) {
				comments_container.setVisibility(View.VISIBLE);
			}

			initLikeButton();
			initCommentsButton();
			initKeyboard();

		}
		if (mEvent == null) {
			finish();
		} else {
			// Like button and status
			if (!mPerson.storyevent.sn.equals("faces.in")) {
				// recover from rotation
				if (savedInstanceState != null) {

					// Replays the saved arrays through onCommentsLikesResult with a null error;
					// any failure here is swallowed, leaving the fields unchanged.
					try {
						mLikes = (Like[]) savedInstanceState.getSerializable(SAVE_LIKES);
						mComments = (Comment[]) savedInstanceState.getSerializable(SAVE_COMMENTS);
						mActionPerformed = savedInstanceState.getBoolean(SAVE_ACTION_DONE);
						onCommentsLikesResult(null, mComments, mLikes, mEvent.liked);
					} catch (Exception e) {
					}

				}

				// Fetch when either array is missing, including first creation.
				if (mLikes == null || mComments == null) {
					fetchCommentsLikes();
				}
			}

			final int distanceIconSize = getResources().getDimensionPixelSize(R.dimen.dp16);
			facesSize = (int) (getResources().getDisplayMetrics().density * 44);
			StoriesAdapter.populateCard(mPerson, mPerson, viewHolder, this, distanceIconSize, mWidth, mHeight, facesSize, findViewById(R.id.cardFrame), null);
			// Unread items are cleared when the boolean extra is set or when any action opened the
			// screen.
			if ((getIntent() != null && getIntent().getBooleanExtra("EXTRA_DELETE_UNREAD", false)) || mAction != null) {
				NotificationsProvider.getInstance(this.getApplicationContext()).clearUnread();
			}

			// initLoader reuses an existing loader with this id after rotation instead of starting a
			// new load.
			getSupportLoaderManager().initLoader(LoaderConstants.LOADER_ID_STORY_PLACE_PERSONS, null, this);
		}
	}

	private void initCommentsButton() {
		// Comments are shown only for events with a non-zero ts on a network that supports likes
		// and comments.
		if (mEvent.ts != 0 && SocialRequestFactory.get(this, mEvent.sn).supportsLikeAndComment()) {
			viewHolder.comments.setVisibility(View.VISIBLE);
			System.out.println("SUPPORT " + mEvent.sn);
		} else {
			viewHolder.comments.setVisibility(View.GONE);
			System.out.println("DOESNT SUPPORT " + mEvent.sn);
		}
	}

	/**
	 * Updates the "who was here" line and faces for the event's place.
	 */
	public void onPersonsResponse(String placeid, Person[] persons, boolean you) {
		// Results for any other place, and an empty answer, are ignored.
		if (mPerson != null && mPerson.storyevent.place != null && mPerson.storyevent.place.id != null && mPerson.storyevent.place.id.equals(placeid) && persons.length > 0) {

			boolean meInThere = FacesInHttpClient.isMeInThere(persons);

			TextView numFriends = viewHolder.numFriends;

			// Examples: 1 person who is me shows you_were_here; 2 including me shows
			// you_and_one_friend_were_here; 4 including me formats you_and_d_persons_were_here
			// with 3.
			if (persons.length == 1) {
				numFriends.setText(meInThere ? R.string.you_were_here : R.string._1_person_was_here);
			} else {
				if (meInThere) {
					int stringId = (persons.length == 2) ? R.string.you_and_one_friend_were_here
							: R.string.you_and_d_persons_were_here;
					numFriends.setText(String.format(Locale.US, getString(stringId), persons.length - 1));
				} else {
					numFriends.setText(String.format(Locale.US, getString(R.string._d_persons_were_here), persons.length));

				}
			}

			ViewGroup faces = viewHolder.faces;
			StoriesAdapter.inflateFaces(placeid, persons, faces, this, facesSize);

			// Faces and the count text grow from zero scale and alpha to full together.
			AnimatorSet set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(faces, "scaleX", 0, 1), ObjectAnimator.ofFloat(faces, "scaleY", 0, 1), ObjectAnimator.ofFloat(faces, "alpha", 0, 1),
					ObjectAnimator.ofFloat(numFriends, "scaleX", 0, 1), ObjectAnimator.ofFloat(numFriends, "scaleY", 0, 1),
					ObjectAnimator.ofFloat(numFriends, "alpha", 0, 1));

			set.start();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the facebook request object regardless of requestCode.
		SocialRequestFactory.get(this, "facebook").onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as Serializable and cast back to the array types in onCreate.
		outState.putSerializable(SAVE_LIKES, mLikes);
		outState.putSerializable(SAVE_COMMENTS, mComments);
		outState.putBoolean(SAVE_ACTION_DONE, mActionPerformed);
	}

	protected void likeOrUnlike() {
		setSupportProgressBarIndeterminateVisibility(true);
		// Requests the opposite of the current state; mEvent.liked only flips in onLikeResult on
		// success, so the analytics label below still reflects the pre-toggle state.
		SocialRequestFactory.get(this, mEvent.sn).like(mEvent.id, !mEvent.liked, onLikeResult);
		AnalyticsUtils.sendEvent("likeButton", mEvent.liked ? "unlike" : "like", mEvent.sn, null);
	}

	private View.OnClickListener onSendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Empty input is ignored and no request is sent.
			if (mEtComment.getText().length() > 0) {
				postComment();
			}
		}
	};

	private void postComment() {
		setSupportProgressBarIndeterminateVisibility(true);
		String message = mEtComment.getText().toString();
		AnalyticsUtils.sendEvent("writeComment", mEvent.sn, null, null);

		// On success the comment is added locally instead of re-fetching the list.
		SocialRequestFactory.get(this, mEvent.sn).comment(mEvent.id, message, new SocialRequest.OnRequestCallback() {

			@Override
			public void onRequestResult(boolean result, String postId) {
				setSupportProgressBarIndeterminateVisibility(false);
				if (!LifecycleUtils.isAtivityFinished(StoryActivity.this)) {
					if (result) {
						Comment c = new Comment();
						final Person me = FacesInHttpClient.getMePerson();

						c.author_photo = me.photo;
						// createdAt is in Unix seconds.
						c.createdAt = (System.currentTimeMillis() / 1000) - 3;
						c.message = mEtComment.getText().toString();
						c.from = new Comment.CommentAuthor();
						c.from.id = me.id;
						c.from.name = me.cn;

						if (mComments == null) {
							mComments = new Comment[0];
						}

						// Copies into an array one longer and appends at the end, e.g. 4 comments
						// become 5 with the new one last.
						Comment[] newComments = new Comment[mComments.length + 1];

						for (int i = 0; i < mComments.length; i++) {
							newComments[i] = mComments[i];
						}
						newComments[newComments.length - 1] = c;
						mComments = newComments;
						viewHolder.numComments.setText("" + mComments.length);
						mEtComment.setText("");

						ViewGroup vg = (ViewGroup) findViewById(R.id.commentsList);
						addComment(vg, c);

						// Delayed so the scroll happens after the new row has been added and laid
						// out.
						mScrollView.postDelayed(new Runnable() {

							@Override
							public void run() {
								mScrollView.fullScroll(View.FOCUS_DOWN);
							}

						}, 500);

						// Pushes the new comment count to the stored event.
						sendCountersUpdate();
					} else {
						// The first matching cause wins: offline, then not logged in, then
						// Instagram, otherwise the generic message.
						String error = "Error adding your comment. Please try again later.";

						if (!NetworkUtils.isConnected()) {
							error = "No internet connection";
						} else if (!SocialRequestFactory.get(null, mEvent.sn).isLoggedIn()) {
							error = "Not logged in on " + SocialRequestFactory.get(null, mEvent.sn).getSnCn();
						} else if ("instagram".equals(mEvent.sn)) {
							error = "FacesIn doesn't have permissions to add comments on Instagram yet. Try again later!";
						}

						// Toast failures are swallowed so the callback does not throw.
						try {
							Toast.makeText(StoryActivity.this, error, Toast.LENGTH_LONG).show();
						} catch (Exception e) {

						}
					}
				}
			}

		});
	}

	protected SocialRequest.OnRequestCallback onLikeResult = new SocialRequest.OnRequestCallback() {

		@Override
		public void onRequestResult(boolean result, String postId) {
			setSupportProgressBarIndeterminateVisibility(false);
			if (!LifecycleUtils.isAtivityFinished(StoryActivity.this)) {
				if (result) {
					// Local state flips only when the network confirmed the change.
					mEvent.liked = !mEvent.liked;

					// A like spins the button +360 degrees and an unlike spins it -360, over 500
					// ms.
					int angle = mEvent.liked ? 360 : -360;
					AnimatorSet set = new AnimatorSet();
					set.playTogether(ObjectAnimator.ofFloat(buttonLike, "rotation", 0, angle));
					set.setDuration(500);
					set.start();

					// Counter and icon update 250 ms in, midway through the spin; the finished
					// check is repeated because the activity may close meanwhile.
					buttonLike.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!LifecycleUtils.isAtivityFinished(StoryActivity.this)) {

								if (mEvent != null && mLikes != null) {

									int num = mEvent.liked ? +1 : -1;
									// For example, 5 likes followed by a like becomes a new array
									// of length 6.
									mLikes = new Like[mLikes.length + num];

									if (mEvent.liked) {
										ivLike.setColorFilter(mAppColor);
									} else {
										ivLike.setColorFilter(null);
									}
									viewHolder.numLikes.setText("" + mLikes.length);
									sendCountersUpdate();
								}
							}
						}
					}, 250);

				}
			}
		}
	};

	/**
	 * Fetch is skipped on networks without like/comment support, leaving the arrays null.
	 */
	private void fetchCommentsLikes() {
		if (SocialRequestFactory.get(this, mEvent.sn).supportsLikeAndComment()) {
			int size = getResources().getDimensionPixelSize(R.dimen.dp64);
			setSupportProgressBarIndeterminateVisibility(true);
			// The 64dp size is passed as both image width and height for the fetched pictures.
			SocialRequestFactory.get(this, mEvent.sn).fetchCommentsAndLikes(this, mEvent.id, size, size);
		}
	}

	@Override
	public void onCommentsLikesResult(String error, Comment[] comments, Like[] likes, boolean liked) {
		// Results arriving after the activity finished are dropped.
		if (!LifecycleUtils.isAtivityFinished(this)) {
			Log.d("FACEBOOK", "Recebeu comments com:" + (comments == null ? null : comments.length) + " and likes com " + (likes == null ? null : likes.length));

			boolean diff = false;

			setSupportProgressBarIndeterminateVisibility(false);
			// Only a complete, error-free result replaces local data; diff marks server counts
			// that disagree with the event's stored counts or liked flag.
			if (error == null && comments != null && likes != null) {

				if (mEvent.likes != likes.length || mEvent.comments != comments.length || mEvent.liked != liked) {
					diff = true;
				}

				mLikes = likes;
				mComments = comments;
				viewHolder.numComments.setText("" + comments.length);
				viewHolder.numLikes.setText("" + likes.length);

				populateComments(comments);

				mEvent.liked = liked;
				// The tint is applied when liked; it is not cleared here when not liked.
				if (liked) {
					ivLike.setColorFilter(mAppColor);
				}

			}

			// Runs even when the fetch failed, since it only depends on mAction and the flag.
			if (mAction != null && !mActionPerformed) {
				mActionPerformed = true;
				if (mAction.equals(ACTION_LIKE)) {
					AnalyticsUtils.sendEvent("Notification opened", "Story Notification Like action", null, null);
					SendFeedbackJob.send(new Feedback("notification", mNotifId, "like"));
					// The like action only ever likes; an already-liked story is left alone.
					if (!mEvent.liked) likeOrUnlike();
				} else {
					AnalyticsUtils.sendEvent("Notification opened", "Story Notification Comment action", null, null);
					SendFeedbackJob.send(new Feedback("notification", mNotifId, "comment"));
					showKeyboard();
				}
				NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The story notification is removed once its action has been handled.
				notifManager.cancel(NotificationsConstants.STORY_NOTIFICATION_ID);
			}

			// The stored event is only updated when the fetched values differ.
			if (diff) {
				sendCountersUpdate();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void sendCountersUpdate() {
		// Needs both arrays loaded; otherwise no job is queued.
		if (mEvent != null && mLikes != null && mComments != null) {
			App.jobManager.addJob(new UpdateStoryEventJob(mEvent.id, mEvent.sn, mLikes.length, mComments.length, mEvent.liked));
		}
	}

	private void populateComments(Comment[] comments) {
		ViewGroup commentsList = (ViewGroup) findViewById(R.id.commentsList);

		// Null entries in the array are skipped.
		for (final Comment comment : comments) {

			if (comment != null) {
				addComment(commentsList, comment);
			}

		}
	}

	private void addComment(ViewGroup commentsList, final Comment comment) {

		View convertView = LayoutInflater.from(this).inflate(R.layout.comment_item, commentsList, false);
		RoundedImageView ivAuthor = (RoundedImageView) convertView.findViewById(R.id.pic);
		TextView tvAuthor = (TextView) convertView.findViewById(R.id.name);
		TextView tvComment = (TextView) convertView.findViewById(R.id.comment);
		TextView tvTimeAgo = (TextView) convertView.findViewById(R.id.timeago);

		// The rounded view is handed to Picasso as a Target, with a default profile placeholder
		// and a resize to mPhotoSize.
		Picasso.with(this).load(comment.getAuthorPhoto()).placeholder(R.drawable.default_profile).resize(mPhotoSize, mPhotoSize).into((Target) ivAuthor);
		tvAuthor.setText(comment.getAuthorName());
		tvComment.setText(comment.getMessage());
		tvTimeAgo.setText(comment.getTimeAgo());
		commentsList.addView(convertView);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping a comment opens the author's stories on the same network.
				Intent i = new Intent(StoryActivity.this, PersonStoriesActivity.class);
				Person p = new Person(comment.getAuthorId(), comment.getAuthorName());
				i.putExtra("EXTRA_PERSON", p);
				p.photo = comment.getAuthorPhoto();
				i.putExtra("EXTRA_SN", mEvent.sn);
				startActivity(i);
			}
		});
	}

	private void initKeyboard() {
		findViewById(R.id.textViewComments).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showKeyboard();
			}
		});
	}

	protected void showKeyboard() {
		// Focus goes to the comment field before showing the soft keyboard.
		mEtComment.requestFocus();
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(mEtComment, InputMethodManager.SHOW_IMPLICIT) ;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The up button goes through onBackPressed so the result intent is still set.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void initLikeButton() {
		buttonLike = findViewById(R.id.likeLayout);

		ivLike = (ImageView) findViewById(R.id.imageViewLike);


		// Without like/comment support the like control is hidden instead of wired.
		if (SocialRequestFactory.get(this, mEvent.sn).supportsLikeAndComment()) {
			buttonLike.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					likeOrUnlike();
				}
			});
		} else {
			buttonLike.setVisibility(View.GONE);
		}
	}

	@Override
	public Loader<LoaderResult<Person[]>> onCreateLoader(int id, Bundle args) {
		// Loads the persons at the event's place with thumbnails sized to facesSize.
		return new PlacePersonsLoader(this, false, mPerson.storyevent.place, facesSize, facesSize);
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult<Person[]>> loader, LoaderResult<Person[]> result) {
		// A null result is ignored; passing the event's own place id satisfies the place check in
		// onPersonsResponse.
		if (result.result != null) {
			onPersonsResponse(mPerson.storyevent.place.id, result.result, false);
		}
	}

	/**
	 * No loader data is held by the activity, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<LoaderResult<Person[]>> loader) {

	}
}
