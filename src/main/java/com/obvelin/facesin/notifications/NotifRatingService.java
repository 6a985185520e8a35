/*
 * Asks whether a dismissed story notification was useful, using a foreground notification with yes
 * and no buttons that start this same service again. The dispatch works like the invite prompt's,
 * but handling runs directly on the thread that calls onStartCommand, and no state is kept between
 * starts. An answer or a 7-second alarm ends it: either one calls stopForeground(true), which
 * removes the notification, and then stops the service.
 */
package com.obvelin.facesin.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.NotificationsProvider;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.jobs.SendFeedbackJob;

public class NotifRatingService extends Service {

    public static final String EXTRA_VALUE_USEFUL = "EXTRA_VALUE_USEFUL";
    private static final String EXTRA_TIMEOUT = "EXTRA_TIMEOUT";
    public static final String EXTRA_NOTIF = "EXTRA_NOTIF";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        // After a restart with a null intent, onHandleIntent does nothing.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Choice first, then timeout, then show. An intent without EXTRA_NOTIF or EXTRA_TIMEOUT, such
     * as the content intent, is ignored.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA_NOTIF) || intent.hasExtra(EXTRA_TIMEOUT)) {
                final GenericNotification notif = (GenericNotification) intent.getSerializableExtra(EXTRA_NOTIF);
                if (intent.hasExtra(EXTRA_VALUE_USEFUL)) {
                    boolean useful = intent.getBooleanExtra(EXTRA_VALUE_USEFUL, true);
                    onHandleRating(useful, notif);
                } else if (intent.hasExtra(EXTRA_TIMEOUT)) {
                    onHandleTimeout();
                } else {
                    onHandleShowRating(notif);
                }
            }
        }
    }

    /**
     * Passing true to stopForeground also removes the prompt, because the prompt is the foreground
     * notification.
     */
    private void onHandleTimeout() {
        stopForeground(true);
        stopSelf();
    }

    private void onHandleShowRating(GenericNotification notif) {
        AnalyticsUtils.sendEvent("Notification dismissed", "Story Notification dismissed", null, null);
        SendFeedbackJob.send(new Feedback("notification", notif.id, "dismiss"));
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NotificationsConstants.STORY_NOTIFICATION_ID);
        NotificationsProvider.getInstance(App.CONTEXT).clearUnread();

        // On versions before Honeycomb only the dismissal is recorded, and no prompt appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            stopSelf();
        } else {
            final RemoteViews content = new RemoteViews(App.CONTEXT.getPackageName(), R.layout.useful_notification);

            Intent noIntent = new Intent(App.CONTEXT, NotifRatingService.class);
            noIntent.putExtra(EXTRA_NOTIF, notif);
            noIntent.putExtra(EXTRA_VALUE_USEFUL, false);
            // Each request code is unique per notification, time and button, so the yes and no
            // PendingIntents do not overwrite each other's extras.
            PendingIntent rateNoPi = PendingIntent.getService(App.CONTEXT, (notif.id + System.currentTimeMillis() + "no").hashCode(), noIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            content.setOnClickPendingIntent(R.id.rate_notif_no, rateNoPi);
            Intent yesIntent = new Intent(App.CONTEXT, NotifRatingService.class);
            yesIntent.putExtra(EXTRA_NOTIF, notif);
            yesIntent.putExtra(EXTRA_VALUE_USEFUL, true);
            PendingIntent rateYesPi = PendingIntent.getService(App.CONTEXT, (notif.id + System.currentTimeMillis() + "yes").hashCode(), yesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            content.setOnClickPendingIntent(R.id.rate_notif_yes, rateYesPi);

            Intent dummyIntent = new Intent(App.CONTEXT, NotifRatingService.class);
            PendingIntent dummyPi = PendingIntent.getService(App.CONTEXT, 0, dummyIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(App.CONTEXT);
            builder.setContent(content);
            builder.setContentIntent(dummyPi);
            builder.setSmallIcon(R.drawable.ic_stat_facesin);
            // The prompt is ongoing and tied to the foreground service, so the user cannot swipe
            // it away. Only stopForeground removes it.
            builder.setOngoing(true);

            startForeground(NotificationsConstants.RATING_USEFUL_NOTIF, builder.build());

            Intent timeoutIntent = new Intent(App.CONTEXT, NotifRatingService.class);
            timeoutIntent.putExtra(EXTRA_TIMEOUT, true);
            PendingIntent timeoutPi = PendingIntent.getService(App.CONTEXT, (notif.id + "timeout" + System.currentTimeMillis()).hashCode(), timeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) App.CONTEXT.getSystemService(ALARM_SERVICE);
            // Each show schedules its own 7-second timeout with a fresh request code. No earlier
            // timeout alarm is cancelled here.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 7000, timeoutPi);

        }
    }

    /**
     * Both answers send feedback and an analytics event, then take down the foreground prompt and
     * stop the service.
     */
    private void onHandleRating(boolean useful, GenericNotification notif) {
        if (useful) {
            SendFeedbackJob.send(new Feedback("notification", notif.id, "useful"));
            AnalyticsUtils.sendEvent("Notification rating", "Useful", null, null);
        } else {
            SendFeedbackJob.send(new Feedback("notification", notif.id, "useless"));
            AnalyticsUtils.sendEvent("Notification rating", "Useless", null, null);
        }
        stopForeground(true);
        stopSelf();
    }
}
