/*
 * Posts the check-in notification. It reports receipt, then uses
 * ActionNotificationBuilder.getCheckinPi without a button for the content intent and with a button
 * for each "checkin" action. It picks a large icon photo and posts under a fixed id. The code
 * reads msg and actions[0] directly, so the notification needs a message and at least one action.
 */
package com.obvelin.facesin.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.gcm.GcmIntentService;
import com.obvelin.facesin.jobs.SendFeedbackJob;

import java.io.IOException;

public class CheckinNotificationBuilder {

	/**
	 * Shows the check-in notification.
	 */
	public static void onCheckinNotification(GenericNotification notification, Context context) {
		AnalyticsUtils.sendEvent("Notification received", "Check-in notification received", null, null);
		SendFeedbackJob.send(new Feedback("notification", notification.id, "receive"));

		Log.i("GcmIntent", "Entrou checkin notif controi a notificacao");
		String notificationMsg = notification.msg.text;

		String title = context.getString(R.string.app_name);
		// The fixed id makes each check-in notification replace the previous one. Generic
		// notifications are keyed by id hash instead.
		int notificationId = NotificationsConstants.CHECKIN_NOTIFICATION;

		// The first action drives the content intent whatever its type.
		final NotificationAction checkInAction = notification.actions[0];

		final Intent deleteIntent = new Intent(context, GcmIntentService.class);

		deleteIntent.putExtra("EXTRA_DELETE_UNREAD", true);
		deleteIntent.putExtra("EXTRA_DELETE_TYPE", "Check-in Notification dismissed");
		deleteIntent.putExtra("EXTRA_DELETE_ID", notification.id);

		// Request code is the id hash, matching how generic notifications key their delete intent.
		PendingIntent deletePi = PendingIntent.getService(context, notification.id.hashCode(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title) // required
				.setContentText(notificationMsg) // required
				.setSmallIcon(R.drawable.ic_stat_facesin) // required
				.setWhen(0)
				.setAutoCancel(true)
				.setTicker(notificationMsg)
				.setDeleteIntent(deletePi).setOnlyAlertOnce(true)
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_ALL).setContentIntent(ActionNotificationBuilder.getCheckinPi(false, builder, context, checkInAction, notification))
				;

		String photo = null;

		// Precedence differs from findPhoto: message photo first, then the first action's photo,
		// then the message person's photo.
		if (notification.msg.photo != null) {
			photo = notification.msg.photo;
		} else if (checkInAction.photo != null) {
			photo = checkInAction.photo;
		} else if (notification.msg.person != null && notification.msg.person.photo != null) {
			photo = notification.msg.person.photo;
		}

		Bitmap myEventPhoto = null;

		if (photo != null) {
			try {
				// get() blocks the thread until the bitmap is loaded, resized to 64dp and
				// center-cropped.
				myEventPhoto = Picasso.with(App.CONTEXT).load(photo).resizeDimen(R.dimen.dp64, R.dimen.dp64).centerCrop().get();
			} catch (IOException e) {
				// the notification is shown without the photo
			}
		}

		if (myEventPhoto != null) {
			builder.setLargeIcon(myEventPhoto);
		}

		// Each "checkin" action adds its own button; other action types add nothing here.
		for (NotificationAction notifAction : notification.actions) {
			if (notifAction.type.equals("checkin")) {
				Log.i("GcmIntent", "Adiciona as actions");
				ActionNotificationBuilder.getCheckinPi(true, builder, context, notifAction, notification);
			}
		}

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

		style.bigText(notificationMsg);
		style.setBigContentTitle(title);

		builder.setStyle(style);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());

	}
}
