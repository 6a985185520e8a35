package com.obvelin.facesin;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.LifecycleUtils;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.FacesPerson;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.Place;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.jobs.SendCheckinJob;
import com.obvelin.facesin.jobs.SendFeedbackJob;
import com.obvelin.facesin.notifications.NotificationsConstants;
import com.obvelin.facesin.social.SocialRequest;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

public class CheckinNotificationActivity extends FragmentActivity implements SocialRequest.LoginListener {
	public static final String EXTRA_NOTIF_ID = "notif-id";
	protected Person person;
	private String mMessage;
	private Place mPlace;
	private String mPhoto;
	private String mSn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin_notif);
		findViewById(R.id.checkinCheckinButton).setOnClickListener(onCheckinClick);
		mMessage = getIntent().getStringExtra("msg");
		mPlace = (Place) getIntent().getSerializableExtra("place");
		// The place's lat and lon become the midpoint of its bounding box. For example, ne.lat 10
		// and sw.lat 8 give 9. The "place" extra and its bbox must not be null.
		mPlace.lat = (mPlace.bbox.ne.lat + mPlace.bbox.sw.lat) / 2;
		mPlace.lon = (mPlace.bbox.ne.lon + mPlace.bbox.sw.lon) / 2;
		mPhoto = getIntent().getStringExtra("photo");
		mSn = getIntent().getStringExtra("sn");

		TextView tvTitle = (TextView) findViewById(R.id.checkinTipTitle);
		tvTitle.setText(String.format(getString(R.string.check_in_place_name), mPlace.cn));

		TextView tvCheckinButton = (TextView) findViewById(R.id.checkinCheckinButton);
		tvCheckinButton.setText(String.format(getString(R.string.check_in_on_s), mSn));

		TextView tvMessage = (TextView) findViewById(R.id.msg);
		tvMessage.setText(mMessage);

		person = new Person();

		String notifId = getIntent().getStringExtra(EXTRA_NOTIF_ID);
		if(getIntent().hasExtra("checkin")){
			AnalyticsUtils.sendEvent("Notification opened", "Notification check-in action", null, null);
			SendFeedbackJob.send(new Feedback("notification", notifId, "checkin"));
			// With the "checkin" extra, the check-in starts by itself 500 ms after creation. The
			// listener ignores its View, so null is passed.
			tvMessage.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Not once the screen has been left, as for a login that finishes late.
					if(!LifecycleUtils.isAtivityFinished(CheckinNotificationActivity.this)){
						onCheckinClick.onClick(null);
					}
				}
			}, 500);
		}else{
			AnalyticsUtils.sendEvent("Notification opened", "Notification check-in screen", null, null);
			SendFeedbackJob.send(new Feedback("notification", notifId, "open"));
		}

		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NotificationsConstants.CHECKIN_NOTIFICATION);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// app icon in action bar clicked; go home
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}	
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener onCheckinClick = new View.OnClickListener() {
		public void onClick(final View v) {
			FacesPerson me = FacesInHttpClient.getMeFacesPerson();

			// Posting needs both a face for mSn in the user's profile and a login on that network.
			// Otherwise login is asked for, and onLoggedIn runs this click again.
			if(me.snFaces.get(mSn) != null
					&& SocialRequestFactory.get(null, mSn).isLoggedIn(App.CONTEXT)){
				person.cn = me.snFaces.get(mSn).cn;
				person.photo = me.snFaces.get(mSn).photo;
				person.id = me.snFaces.get(mSn).id;
				person.sn = mSn;
				person.storyevent = new StoryEvent();
				//msg
				if("geonames".equals(mPlace.sn)){
					person.storyevent.msg = String.format(getString(R.string.i_m_currently_in_place_name), mPlace.cn);
				}else{
					person.storyevent.msg = String.format(getString(R.string.i_m_currently_at_place_name), mPlace.cn);
				}
				person.storyevent.sn = mSn;
				// The timestamp is in seconds, not milliseconds.
				person.storyevent.ts = System.currentTimeMillis() / 1000;
				person.storyevent.place = new Place();
				person.storyevent.place = mPlace;

				// url generation
				String shareEndpoint = "https://card.checkin-service.example";
				final ProgressDialog mProgressDialog = ProgressDialog.show(CheckinNotificationActivity.this, null,  getString(R.string.generating_url_));
				Ion.with(CheckinNotificationActivity.this)
				.load(shareEndpoint)
				.setJsonPojoBody(person)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, final JsonObject result) {
						// Errors from dismissing the dialog are ignored so the result is still
						// handled.
						try{
							mProgressDialog.dismiss();
						}catch(Exception ioe){}
						// A failed request, an empty reply or a reply without "url" stops the
						// check-in with a toast.
						if(e != null || result == null || !result.has("url")){
							Toast.makeText(CheckinNotificationActivity.this, R.string.something_went_wrong_generating_the_url_for_this_card_, Toast.LENGTH_LONG).show();
							return;
						}
						String msg = TextUtils.isEmpty(person.storyevent.msg) ? "" : (person.storyevent.msg + " ");
						msg = msg + result.get("url").getAsString();
						SocialRequestFactory.get(CheckinNotificationActivity.this, mSn).postCheckin(msg, null, null, null, new SocialRequest.OnPostCallback() {

							@Override
							public void onRequestResult(final boolean posted, final String postId, boolean loginNeeded) {
								// This activity is the login listener, so a successful login
								// retries the whole check-in.
								if(loginNeeded){
									FacesInHttpClient.askForLogin(CheckinNotificationActivity.this, mSn, CheckinNotificationActivity.this);
								}else if (posted) {
									person.storyevent.id = postId;
									// The story event is queued only after the network returned a
									// post id.
									App.jobManager.addJob(new SendCheckinJob(person.storyevent));
									Person me = FacesInHttpClient.getMePerson();
									Intent intent = new Intent(App.CONTEXT, PersonStoriesActivity.class);
									intent.putExtra("EXTRA_PERSON", me);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									App.CONTEXT.startActivity(intent);
									CheckinNotificationActivity.this.finish();
								}
							}
						});
					}
				});
			}else{
				FacesInHttpClient.askForLogin(CheckinNotificationActivity.this, mSn , CheckinNotificationActivity.this);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);

		// The activity result is passed to every available network, not only mSn.
		for (String sn : SocialRequestFactory.availableSns) {
			SocialRequestFactory.get(this, sn).onActivityResult(requestCode, responseCode, intent);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);				
		if(!LifecycleUtils.isAtivityFinished(this)){
			ImageView iv = (ImageView)findViewById(R.id.map);
			int w = iv.getWidth();
			final float scale = getResources().getDisplayMetrics().density;
			// The map is at least 250 dp tall. For example, density 2 gives at least 500 px.
			int minHeight = (int) (250 * scale);
			int h = Math.max(iv.getHeight(), minHeight);
			String url;
			// Without a photo extra, a map of the place's bbox is shown.
			if(mPhoto == null){
				url = StringUtils.getMapUrl(mPlace.bbox, w, h, null);
			}else {
				url = mPhoto;
			}
			try {
				System.out.println("Size: " + w + ", " + h);
				Picasso.with(CheckinNotificationActivity.this).load(url).resize(w, h)
				.centerCrop().into(iv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLoggedIn(String sn) {
		// A login that finishes after the activity has closed does not trigger a check-in.
		if(!LifecycleUtils.isAtivityFinished(this)){
			onCheckinClick.onClick(null);
		}
	}
}
