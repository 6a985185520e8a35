/*
 * Runs the invite prompt that follows a dismissed story notification. When it is started with a
 * notification extra and no choice or timeout extra, it records the dismissal and posts a custom
 * notification with invite and don't-invite buttons. Both buttons start this same service again.
 * An alarm later starts it with a timeout extra, which removes the prompt. Intents are handled one
 * at a time on a background thread, so the blocking Picasso get() never runs on the main thread.
 * Static fields carry the prompt's views, builder, first name and pending alarm from one start to
 * the next, so the invite handler depends on the show step having run earlier in the same process.
 */
package com.obvelin.facesin.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.NotificationsProvider;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.jobs.SendFeedbackJob;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NotifInviteService extends Service {

    private static final String EXTRA_VALUE_INVITE = "EXTRA_INVITE";
    private static final String EXTRA_TIMEOUT = "EXTRA_TIMEOUT";
    public static final String EXTRA_NOTIF = "EXTRA_NOTIF";

    /**
     * A single worker thread handles intents in the order they arrive, and it is the only thread
     * that touches the static fields below.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Layout, builder and first name saved by the show step so the invite step can rewrite the
     * same prompt in place.
     */
    private static RemoteViews content;
    /**
     * The alarm that will remove the current prompt, kept so that it can be cancelled or replaced.
     */
    private static PendingIntent timeoutPi;
    private static NotificationCompat.Builder builder;
    private static String cn;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent);
            }
        });
        // If the process is killed, START_STICKY lets the system restart the service with a null
        // intent, and onHandleIntent ignores a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The choice extra takes priority over the timeout extra, and a plain show comes last. An
     * intent with neither EXTRA_NOTIF nor EXTRA_TIMEOUT, such as the prompt's content intent, does
     * nothing. On timeout intents notif is null but is not used.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA_NOTIF) || intent.hasExtra(EXTRA_TIMEOUT)) {
                final GenericNotification notif = (GenericNotification) intent.getSerializableExtra(EXTRA_NOTIF);
                if (intent.hasExtra(EXTRA_VALUE_INVITE)) {
                    boolean invite = intent.getBooleanExtra(EXTRA_VALUE_INVITE, true);
                    onHandleInvite(invite, notif);
                } else if (intent.hasExtra(EXTRA_TIMEOUT)) {
                    onHandleTimeout();
                } else {
                    onHandleShowInvite(notif);
                }
            }
        }
    }

    /**
     * Removes the prompt by its fixed id and ends the service.
     */
    private void onHandleTimeout() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NotificationsConstants.NOTIF_INVITE_SERVICE);
        stopSelf();
    }

    private void onHandleShowInvite(GenericNotification notif) {
        // The prompt is shown only after the story notification has been dismissed, so that
        // dismissal is recorded and the unread state is cleared first.
        AnalyticsUtils.sendEvent("Notification dismissed", "Story Notification dismissed", null, null);
        SendFeedbackJob.send(new Feedback("notification", notif.id, "dismiss"));
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NotificationsConstants.STORY_NOTIFICATION_ID);
        NotificationsProvider.getInstance(App.CONTEXT).clearUnread();

        // On versions before Honeycomb no prompt is shown, and the service stops after recording
        // the dismissal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            stopSelf();
        } else {
            content = new RemoteViews(App.CONTEXT.getPackageName(), R.layout.invite_notification);

            String inviteText = App.CONTEXT.getString(R.string.invite_username_to_facesin);
            // Keeps only the first space-separated word, so a cn of "Ana Lopez" gives "Ana".
            cn = notif.msg.person.cn.split(" ")[0];
            inviteText = String.format(Locale.US, inviteText, cn);

            content.setTextViewText(R.id.invite_text, inviteText);
            try {
                // This call fetches the photo synchronously at 64dp by 64dp. If it fails or
                // returns null, the layout's default image stays.
                Bitmap userPhoto = Picasso.with(App.CONTEXT)
                        .load(notif.msg.person.photo)
                        .resizeDimen(R.dimen.dp64, R.dimen.dp64)
                        .centerCrop()
                        .get();
                if (userPhoto != null) {
                    content.setImageViewBitmap(R.id.invite_user_image, userPhoto);
                }
            } catch (IOException e) {
            }

            Intent noIntent = new Intent(App.CONTEXT, NotifInviteService.class);
            noIntent.putExtra(EXTRA_NOTIF, notif);
            noIntent.putExtra(EXTRA_VALUE_INVITE, false);
            // The request code hashes id, time and a suffix, so the two buttons get separate
            // PendingIntents. Without this, FLAG_UPDATE_CURRENT would let one button's extras
            // overwrite the other's. For example, id "42" at time 1000 hashes "421000dontinvite".
            PendingIntent rateNoPi = PendingIntent.getService(App.CONTEXT, (notif.id + System.currentTimeMillis() + "dontinvite").hashCode(), noIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            content.setOnClickPendingIntent(R.id.rate_notif_no, rateNoPi);
            Intent yesIntent = new Intent(App.CONTEXT, NotifInviteService.class);
            yesIntent.putExtra(EXTRA_NOTIF, notif);
            yesIntent.putExtra(EXTRA_VALUE_INVITE, true);
            PendingIntent rateYesPi = PendingIntent.getService(App.CONTEXT, (notif.id + System.currentTimeMillis() + "yesinvite").hashCode(), yesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            content.setOnClickPendingIntent(R.id.rate_notif_yes, rateYesPi);

            // This intent has no extras, so tapping the notification body starts the service,
            // which then does nothing.
            Intent dummyIntent = new Intent(App.CONTEXT, NotifInviteService.class);
            PendingIntent dummyPi = PendingIntent.getService(App.CONTEXT, 0, dummyIntent, 0);
            builder = new NotificationCompat.Builder(App.CONTEXT);
            builder.setContent(content);
            builder.setContentIntent(dummyPi);
            builder.setSmallIcon(R.drawable.ic_stat_facesin);
            // The prompt is not ongoing, so the user can swipe it away without choosing.
            builder.setOngoing(false);
            mNotificationManager.notify(NotificationsConstants.NOTIF_INVITE_SERVICE, builder.build());

            AlarmManager am = (AlarmManager) App.CONTEXT.getSystemService(ALARM_SERVICE);
            // An earlier prompt's timeout would remove this one, which takes its place, too early.
            if (timeoutPi != null) {
                am.cancel(timeoutPi);
            }
            Intent timeoutIntent = new Intent(App.CONTEXT, NotifInviteService.class);
            timeoutIntent.putExtra(EXTRA_TIMEOUT, true);
            timeoutPi = PendingIntent.getService(App.CONTEXT, (notif.id + "timeout" + System.currentTimeMillis()).hashCode(), timeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The RTC alarm uses wall-clock time and does not wake the device. About 10 seconds
            // later it delivers EXTRA_TIMEOUT, which leads to onHandleTimeout.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 10000L, timeoutPi);

        }
    }

    /**
     * Invite records feedback, shortens the remaining lifetime to 3 seconds, and turns the prompt
     * into a confirmation. Don't-invite records feedback and removes the prompt.
     */
    private void onHandleInvite(boolean invite, GenericNotification notif) {
        if (invite) {
            SendFeedbackJob.send(new Feedback("notification", notif.id, "invite"));
            AnalyticsUtils.sendEvent("Notification invite", "Invite", null, null);

            AlarmManager am = (AlarmManager) App.CONTEXT.getSystemService(ALARM_SERVICE);
            // Replaces the 10-second alarm from the show step, so the confirmation stays up for
            // only 3 seconds.
            am.cancel(timeoutPi);

            Intent timeoutIntent = new Intent(App.CONTEXT, NotifInviteService.class);
            timeoutIntent.putExtra(EXTRA_TIMEOUT, true);
            timeoutPi = PendingIntent.getService(App.CONTEXT, (notif.id + "timeout" + System.currentTimeMillis()).hashCode(), timeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 3000L, timeoutPi);

            content.setInt(R.id.invite_after_text, "setVisibility", View.GONE);
            content.setTextViewText(R.id.invite_text, String.format(Locale.US, getString(R.string.username_will_be_invited), cn));
            // The saved builder keeps the icon and content intent. Notifying under the same id
            // replaces the prompt in place instead of adding a second one.
            builder.setContent(content);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(NotificationsConstants.NOTIF_INVITE_SERVICE, builder.build());
        } else {
            SendFeedbackJob.send(new Feedback("notification", notif.id, "dontinvite"));
            AnalyticsUtils.sendEvent("Notification invite", "Dont invite", null, null);
            stopSelf();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NotificationsConstants.NOTIF_INVITE_SERVICE);
        }
    }
}
