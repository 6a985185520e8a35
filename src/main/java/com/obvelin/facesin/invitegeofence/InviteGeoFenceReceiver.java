/*
 * Forwards the notification object from the broadcast to ChoosePeopleGeoFenceActivity, moving it
 * from FeedbackNotificationReceiver's extra key to the activity's own key.
 */
package com.obvelin.facesin.invitegeofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvelin.facesin.notifications.FeedbackNotificationReceiver;

/**
 * Receives the broadcast "com.obvelin.faces.in.InviteGeoFenceNotif.Event" that
 * GenericNotificationsBuilder sends for an "invitesgeofence" push, and opens the picker with its
 * notification.
 */
public class InviteGeoFenceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, ChoosePeopleGeoFenceActivity.class);
		i.putExtra(ChoosePeopleGeoFenceActivity.EXTRA_NOTIF, intent.getSerializableExtra(FeedbackNotificationReceiver.EXTRA_NOTIF));
		// Needed because a receiver's context is not an activity, and starting an activity from
		// outside one requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
