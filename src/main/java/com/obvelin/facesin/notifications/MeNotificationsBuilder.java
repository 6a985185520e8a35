/*
 * Shows the check-in notification that tells the user which people were notified of their check-in
 * at a place, after recording an analytics event and a "receive" feedback. The text joins
 * msg.faces with StringUtils.joinWithAnd and places it, together with msg.place, into a localized
 * format string. Dismissing the notification starts GcmIntentService with delete extras that name
 * the event and the notification id, and the tap target comes from
 * ActionNotificationBuilder.addInviteAction.
 */
package com.obvelin.facesin.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.gcm.GcmIntentService;
import com.obvelin.facesin.jobs.SendFeedbackJob;

public class MeNotificationsBuilder {
    public static void onNotificationMeEvent(GenericNotification notification, Context context) {
        AnalyticsUtils.sendEvent("Notification received", "Me notification received", null, null);
        SendFeedbackJob.send(new Feedback("notification", notification.id, "receive"));
        // notification.msg and its faces must be present; GenericNotificationsBuilder routes here
        // only when both are non-null.
        String ticker = String.format(context.getString(R.string._s_were_notified_about_your_check_in_at_s), StringUtils.joinWithAnd(notification.msg.faces), notification.msg.place);
        String title = context.getString(R.string.check_in_notification);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(ticker);

        Intent deleteIntent = new Intent(context, GcmIntentService.class);
        deleteIntent.putExtra("EXTRA_DELETE_UNREAD", true);
        deleteIntent.putExtra("EXTRA_DELETE_TYPE", "Me Notification dismissed");
        deleteIntent.putExtra("EXTRA_DELETE_ID", notification.id);
        // The request code is the hash of the notification id, so each id gets its own delete
        // intent and a repeat of the same id updates its extras.
        PendingIntent deletePi = PendingIntent.getService(context, notification.id.hashCode(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context).setContentTitle(title)
                .setContentText(ticker)
                .setSmallIcon(R.drawable.ic_stat_facesin)
                .setWhen(0)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setStyle(style)
                .setDeleteIntent(deletePi)
                .setOnlyAlertOnce(true)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_ALL);

        // addInviteAction receives the builder b and returns the PendingIntent that is used as the
        // tap target.
        PendingIntent pi = ActionNotificationBuilder.addInviteAction(b, context, notification, null);
        b.setContentIntent(pi);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id means each Me notification replaces the previous one. setOnlyAlertOnce
        // keeps a replacement silent while the old one is still shown.
        notificationManager.notify(NotificationsConstants.CHECKIN_NOTIFICATION_ME, b.build());
    }
}
