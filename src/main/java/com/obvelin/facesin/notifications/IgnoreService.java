/*
 * Runs as a foreground service that shows a short "will be ignored" notification for a person,
 * with a tap to undo. If the user does not undo within about five seconds, it sends an "ignore"
 * feedback for the notification id to the server. Each start command goes to one static worker
 * thread, so intents are handled in arrival order and the blocking photo download stays off the
 * main thread. The static ignorePi marks a pending ignore: it is set when the alarm is armed and
 * cleared by an undo or by the alarm's own delivery, and while it is set any new person intent is
 * refused.
 */
package com.obvelin.facesin.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.jobs.SendFeedbackJob;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IgnoreService extends Service {
    public static final String EXTRA_PERSON = "EXTRA_PERSON";
    public static final String EXTRA_NOTIF_ID = "EXTRA_NOTIF_ID";
    private static final String EXTRA_IGNORE = "extra_ignore";
    private static final String TAG = "IgnoreService";
    public static final String EXTRA_UNDO = "EXTRA_UNDO";
    private static PendingIntent ignorePi;
    private static final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        executor.execute(new IntentExecutor(intent));
        // START_STICKY asks the system to restart the service after the process is killed, and
        // that restart delivers a null intent, which handleIntent checks first.
        return START_STICKY;
    }

    private void handleIntent(Intent intent) {
        // A sticky restart delivers no intent; nothing to do then
        if (intent == null) {
            stopSelf();
            return;
        }
        // Undo cancels the alarm using the same PendingIntent object that armed it, then clears
        // the field so a new person can be shown.
        if (intent.hasExtra(EXTRA_UNDO)) {
            Log.d(TAG, "Received undo intent. Canceling alarm and notif");
            stopForeground(true);
            stopSelf();
            AlarmManager am = (AlarmManager) App.CONTEXT.getSystemService(Context.ALARM_SERVICE);
            am.cancel(ignorePi);
            ignorePi = null;
        } else if (intent.hasExtra(EXTRA_IGNORE)) {
            ignorePi = null;
            Log.d(TAG, "Received ignore intent through alarm. Sending feedback to server and canceling notif");
            stopForeground(true);
            stopSelf();
            String notifId = intent.getStringExtra(EXTRA_IGNORE);

            SendFeedbackJob.send(new Feedback("notification", notifId, "ignore"));
        } else if (intent.hasExtra(EXTRA_PERSON) && intent.hasExtra(EXTRA_NOTIF_ID)) {
            if (ignorePi != null) {
                Log.d(TAG, "Received person intent but another is showing. Dont process");
                return;
            }
            Log.d(TAG, "Received person intent. Showing notif and setting alarm.");
            NotificationManager notificationManager = (NotificationManager) App.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
            // The story notification is removed before the ignore notification is shown.
            notificationManager.cancel(NotificationsConstants.STORY_NOTIFICATION_ID);

            // If reading or casting the extra fails, p stays null and nothing is shown; ignorePi
            // also stays null, so a later person intent is still accepted.
            Person p = null;
            try {
                p = (Person) intent.getSerializableExtra(EXTRA_PERSON);
            } catch (Exception ignore) {

            }
            if (p != null) {
                // Tapping the notification delivers this intent back to the service, with
                // EXTRA_UNDO selecting the undo branch.
                Intent undoIntent = new Intent(App.CONTEXT, IgnoreService.class);
                undoIntent.putExtra(EXTRA_PERSON, p);
                undoIntent.putExtra(EXTRA_UNDO, true);
                PendingIntent undoPi = PendingIntent.getService(App.CONTEXT, ("" + System.currentTimeMillis()).hashCode(), undoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews content = new RemoteViews(App.CONTEXT.getPackageName(), R.layout.useful_notification);
                Bitmap userBitmap = null;
                try {
                    userBitmap = Picasso.with(App.CONTEXT).load(p.photo).resizeDimen(R.dimen.dp64, R.dimen.dp64).centerCrop().get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (userBitmap != null) {
                    content.setImageViewBitmap(R.id.undo_user_image, userBitmap);
                }
                // Takes the first space-separated word of cn, so "first second" gives "first"; cn
                // must not be null.
                String firstName = p.cn.split(" ")[0];
                content.setTextViewText(R.id.description_text, String.format(getString(R.string.user_will_be_ignored), firstName));

                NotificationCompat.Builder builder = new NotificationCompat.Builder(App.CONTEXT);
                builder.setContent(content);
                builder.setContentIntent(undoPi);
                builder.setSmallIcon(R.drawable.ic_stat_facesin);
                // Ongoing together with startForeground keeps the notification pinned until
                // stopForeground(true) in the undo or ignore branch removes it.
                builder.setOngoing(true);
                startForeground(NotificationsConstants.IGNORE_NOTIFICATION_ID, builder.build());

                String notifId = intent.getStringExtra(EXTRA_NOTIF_ID);
                Intent ignoreIntent = new Intent(App.CONTEXT, IgnoreService.class);
                ignoreIntent.putExtra(EXTRA_IGNORE, notifId);
                ignorePi = PendingIntent.getService(App.CONTEXT, ("" + System.currentTimeMillis()).hashCode(), ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) App.CONTEXT.getSystemService(Context.ALARM_SERVICE);
                // RTC does not wake a sleeping device, so five seconds is the shortest delay
                // before the ignore feedback is sent.
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 5 * 1000, ignorePi);
            }
        } else {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Carries one intent to handleIntent on the worker thread, because onStartCommand runs on the
     * main thread.
     */
    class IntentExecutor implements Runnable {
        private Intent mIntent;

        IntentExecutor(Intent i) {
            mIntent = i;
        }

        @Override
        public void run() {
            handleIntent(mIntent);
        }
    }

}
