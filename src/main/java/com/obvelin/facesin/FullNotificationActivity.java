/*
 * Shows one notification on a full screen. Title, text, summary and photo URL come from the
 * launching intent, but when the intent also carries a notification with a message, that message's
 * fields replace them. If the notification has a feedback action, yes/no buttons appear, and
 * either tap broadcasts the answer with the notification to FeedbackNotificationReceiver and
 * closes the screen. When a person is supplied, a toolbar item labelled with the person's cn opens
 * that person's stories.
 */
package com.obvelin.facesin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.notifications.FeedbackNotificationReceiver;
import com.obvelin.facesin.notifications.GenericNotification;
import com.obvelin.facesin.notifications.NotificationAction;
import com.obvelin.facesin.notifications.NotificationUtils;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

public class FullNotificationActivity extends ActionBarActivity {
	public static final String	EXTRA_TITLE			= "extra_title";

	public static final String	EXTRA_TEXT			= "extra_text";

	public static final String	EXTRA_SUMMARY		= "extra_summary";

	public static final String	EXTRA_PHOTO			= "extra_photo";

	public static final String	EXTRA_PERSON		= "extra_person";

	public static final String	EXTRA_NOTIFICATION	= "EXTRA_NOTIFICATION";

	/**
	 * Filled from the intent in onCreate and read later by the menu callbacks and sendYesNo.
	 */
	private Person				mPerson;
	private GenericNotification	mNotification;
	/**
	 * Non-null only when a notification arrived and NotificationUtils found a feedback action in
	 * it; this alone decides whether the yes/no buttons show.
	 */
	private NotificationAction	mFeedbackAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notif_full);

		String title = getIntent().getStringExtra(EXTRA_TITLE);
		String text = getIntent().getStringExtra(EXTRA_TEXT);
		String photo = getIntent().getStringExtra(EXTRA_PHOTO);
		String summary = getIntent().getStringExtra(EXTRA_SUMMARY);
		mPerson = (Person) getIntent().getSerializableExtra(EXTRA_PERSON);
		mNotification = (GenericNotification) getIntent().getSerializableExtra(EXTRA_NOTIFICATION);
		
		if (mNotification != null) {
			mFeedbackAction = NotificationUtils.getFeedbackAction(mNotification);
		}

		// Every message field overrides its extra, even a null one: a null msg.summary clears an
		// EXTRA_SUMMARY value and hides the summary block below.
		if (mNotification != null && mNotification.msg != null) {
			title = mNotification.msg.title;
			text = mNotification.msg.text;
			summary = mNotification.msg.summary;
			photo = NotificationUtils.getPhoto(mNotification);
		}

		TextView tvTitle = (TextView) findViewById(R.id.fullNotifTitle);
		TextView tvText = (TextView) findViewById(R.id.fullNotifText);
		ImageView ivPhoto = (ImageView) findViewById(R.id.fullNotifPhoto);
		TextView tvSummary = (TextView) findViewById(R.id.fullNotifSummary);

		tvTitle.setText(title);
		tvText.setText(text);
		tvSummary.setText(summary);
		
		// Only null hides the summary block; an empty string keeps it visible with no text.
		if (summary == null) {
			findViewById(R.id.fullNotifSummaryLayout).setVisibility(View.GONE);
		}
		
		if (mFeedbackAction != null) {
			findViewById(R.id.yesNoLayout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.yesNoLayout).setVisibility(View.GONE);
		}

		// Picasso fetches the photo in the background and sets it on the image view when it
		// arrives, so onCreate does not wait for it.
		Picasso.with(this).load(photo).into(ivPhoto);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
	}

	/**
	 * Public with a single View parameter, the signature Android needs for click handlers named in
	 * a layout's onClick attribute.
	 */
	public void onNoClick(View v) {
		sendYesNo(false);
	}

	public void onYesClick(View v) {
		sendYesNo(true);
	}

	/**
	 * Sends the answer as an explicit broadcast to FeedbackNotificationReceiver, using the extra
	 * keys and action string that receiver reads, then closes this screen.
	 */
	private void sendYesNo(boolean yes) {
		Intent i = new Intent(this, FeedbackNotificationReceiver.class);
		i.putExtra("EXTRA_VALUE_YESNO", yes);
		i.putExtra("EXTRA_NOTIF", mNotification);
		i.setAction("com.obvelin.facesin.notifications.FeedbackReceiverAction");
		sendBroadcast(i);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only one item is added, and only with a person, so the menu is empty without one.
		if (mPerson != null) {
			menu.add(mPerson.cn)
					.setIcon(R.drawable.ic_action_social_person_notif_action)
					.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Any item other than home can only be the person item added above, so it opens that
		// person's stories with the person and their sn.
		if (mPerson != null) {
			Intent intent = new Intent(this, PersonStoriesActivity.class);
			intent.putExtra("EXTRA_PERSON", mPerson);
			intent.putExtra("EXTRA_SN", mPerson.sn);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
}
