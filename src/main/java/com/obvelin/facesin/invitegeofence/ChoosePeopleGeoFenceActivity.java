/*
 * Shows a dialog-style screen, driven by a GenericNotification passed as an intent extra, where
 * the user picks people to invite. The notification must carry exactly one action, and that
 * action's storageUrl feeds an InviteGeoFenceLoader. The loader's people go into an
 * InviteGeoFenceAdapter, where they all start checked. Tapping the done view sends the checked
 * people with the notification id as a SendFeedbackJob, shows a confirmation and closes. The top,
 * bottom and confirmation texts are chosen by msg.dialog: share, send or nearbyawareness, with
 * share texts for anything else.
 */
package com.obvelin.facesin.invitegeofence;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.jobs.SendFeedbackJob;
import com.obvelin.facesin.loaders.LoaderConstants;
import com.obvelin.facesin.loaders.LoaderResult;
import com.obvelin.facesin.notifications.GenericNotification;
import com.obvelin.facesin.notifications.NotificationAction;

import java.util.List;

public class ChoosePeopleGeoFenceActivity 
		extends Activity 
		implements LoaderManager.LoaderCallbacks<LoaderResult<InviteGeoFencePerson[]>> {

	/**
	 * Intent extra key for the serialized GenericNotification that drives this screen.
	 */
	public final static String EXTRA_NOTIF = "EXTRA_NOTIF";

	private AbsListView mAbsListView;
	private TextView mTvTop;
	private TextView mTvBottom;
	private View mProgressView;

	private InviteGeoFenceAdapter mAdapter;
	private NotificationAction mAction;
	private GenericNotification mNotif;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite_geofence);
		// The dialog window wraps its width and fills its height, and a touch outside it does not
		// close it.
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		setFinishOnTouchOutside(false);

		mNotif = (GenericNotification) getIntent().getSerializableExtra(EXTRA_NOTIF);
		mAction = getInviteGeoFenceAction(mNotif);
		// A null notification also yields a null action, so both cases finish and return before
		// any view or loader is set up.
		if (mNotif == null || mAction == null) {
			finish();
			return;
		}

		mTvTop = (TextView) findViewById(R.id.inviteGeoFenceTop);
		// The done view serves as both the bottom label and the submit button; it becomes visible
		// only once people have loaded.
		mTvBottom = (TextView) findViewById(R.id.done);
		// getTopText and getBottomText read mNotif.msg.dialog, so mNotif.msg must be non-null
		// here.
		mTvTop.setText(getTopText());
		mTvBottom.setText(getBottomText());

		mAbsListView = (AbsListView) findViewById(android.R.id.list);
		mProgressView = findViewById(android.R.id.progress);
		// Passing savedInstanceState lets the adapter keep the previous selection after a
		// re-creation.
		mAdapter = new InviteGeoFenceAdapter(this, savedInstanceState);
		mAbsListView.setAdapter(mAdapter);

		// onCreateLoader reads mAction.storageUrl, so this call must stay after the check above.
		// The id only has to be unique within this activity's loaders.
		getLoaderManager().initLoader(LoaderConstants.LOADER_ID_INVITE_GEOFENCE, null, this);
		
		mTvBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This can be null if no people have loaded since a fresh start, which is why null
				// counts as an empty selection.
				List<InviteGeoFencePerson> selected = mAdapter.getSelected();
				if (selected == null || selected.size() == 0) {
					Toast.makeText(getApplicationContext(), R.string.invites_geofence_no_friends_selected, Toast.LENGTH_LONG).show();
				} else {
					// Sends the selected people and the notification id under the feedback type
					// invitesgeofence.
					SendFeedbackJob.send(new Feedback("invitesgeofence", mNotif.id, selected));
					Toast.makeText(getApplicationContext(), getAfterText(), Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}
	
	/**
	 * Picks the confirmation text by mNotif.msg.dialog: send and nearbyawareness have their own
	 * texts, while share, empty or any other value gets the share text.
	 */
	protected String getAfterText() {
		String res = App.CONTEXT.getString(R.string.invites_geofence_dialog_share_after);
		
		String dialog = mNotif.msg.dialog;
		if (!TextUtils.isEmpty(dialog)) {
			if ("share".equals(dialog)) {
				res = App.CONTEXT.getString(R.string.invites_geofence_dialog_share_after);
			} else if ("send".equals(dialog)) {
				res = App.CONTEXT.getString(R.string.invites_geofence_dialog_send_after);
			} else if ("nearbyawareness".equals(dialog)) {
				res = App.CONTEXT.getString(R.string.invites_geofence_dialog_naw_after);
			}
		}
		return res;
	}

	/**
	 * Same dialog rule as getAfterText, applied to the bottom label.
	 */
	private String getBottomText() {
		String res;
		
		String dialog = mNotif.msg.dialog;
		res = App.CONTEXT.getString(R.string.invites_geofence_dialog_share_bottom);
		if (!TextUtils.isEmpty(dialog)) {
			if ("share".equals(dialog)) {
				res = App.CONTEXT.getString(R.string.invites_geofence_dialog_share_bottom);
			} else if ("send".equals(dialog)) {
				res = App.CONTEXT.getString(R.string.invites_geofence_dialog_send_bottom);
			} else if ("nearbyawareness".equals(dialog)) {
				res = App.CONTEXT.getString(R.string.invites_geofence_dialog_naw_bottom);
			}
		}
		return res;
	}

	private String getTopText() {
		String res;
		
		String dialog = mNotif.msg.dialog;
		res = App.CONTEXT.getString(R.string.invites_geofence_dialog_share_top);
		if (!TextUtils.isEmpty(dialog)) {
			if ("share".equals(dialog)) {
				res = App.CONTEXT.getString(R.string.invites_geofence_dialog_share_top);
			} else if ("send".equals(dialog)) {
				res = App.CONTEXT.getString(R.string.invites_geofence_dialog_send_top);
			} else if ("nearbyawareness".equals(dialog)) {
				// Falls back to FacesIn when the notification has no summary; otherwise
				// String.format places the summary into the naw_top string.
				String town = "FacesIn";
				if (mNotif != null && mNotif.msg != null && !TextUtils.isEmpty(mNotif.msg.summary)) {
					town = mNotif.msg.summary;
				}
				res = String.format(App.CONTEXT.getString(R.string.invites_geofence_dialog_naw_top), town);
			}
		}
		return res;
	}

	private NotificationAction getInviteGeoFenceAction(GenericNotification notif) {
		// Exactly one action is accepted; no actions or two actions give null, which closes the
		// activity in onCreate.
		if (notif == null || notif.actions == null || notif.actions.length != 1) {
			return null;
		}
		return notif.actions[0];
	}

	@Override
	public Loader<LoaderResult<InviteGeoFencePerson[]>> onCreateLoader(int id, Bundle args) {
		// Called only after onCreate's checks have passed, so mAction is non-null here.
		return new InviteGeoFenceLoader(this, mAction.storageUrl);
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult<InviteGeoFencePerson[]>> loader, LoaderResult<InviteGeoFencePerson[]> data) {
		// A null or empty result keeps the done view hidden and the list empty; the progress view
		// is hidden either way.
		if (data.result != null && data.result.length != 0) {
			mTvBottom.setVisibility(View.VISIBLE);
			mAdapter.setItems(data.result);
		}

		mProgressView.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<LoaderResult<InviteGeoFencePerson[]>> loader) {
	}

}
