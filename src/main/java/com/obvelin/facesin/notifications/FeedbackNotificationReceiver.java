/*
 * Shows a feedback request notification with No and Yes buttons, and handles the broadcasts that
 * the buttons, a swipe-away and a timeout alarm send back to this receiver. Every broadcast is
 * handed to one background thread, so handlers run one at a time and may block on the photo
 * download; onHandleIntent picks the handler from the extras present. A No answer, or a Yes
 * without an edit action, is sent to the server through SendFeedbackJob and can replace the
 * request with a silent response notification that a timeout alarm removes about three seconds
 * later. The hash of the notification id is used as the NotificationManager id throughout, so the
 * request, the response and every cancel address the same slot.
 */
package com.obvelin.facesin.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.FullNotificationActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.jobs.SendFeedbackJob;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FeedbackNotificationReceiver extends BroadcastReceiver {
    /**
     * onHandleIntent mostly tests only whether these keys are present; the value of
     * EXTRA_VALUE_YESNO and the notification stored under EXTRA_NOTIF are the only extras it
     * reads.
     */
    private static final String EXTRA_TIMEOUT = "EXTRA_TIMEOUT";
    public static final String RECEIVER_ACTION = "com.obvelin.facesin.notifications.FeedbackReceiverAction";
    public static final String EXTRA_NOTIF = "EXTRA_NOTIF";
    public static final String EXTRA_VALUE_YESNO = "EXTRA_VALUE_YESNO";
    private static final String EXTRA_DISMISS = "EXTRA_DISMISS";
    /**
     * Kept static between broadcasts.
     */
    private static NotificationCompat.Builder builder;
    /**
     * Like builder, each of these is assigned in a handler before that same call reads it, so no
     * value here carries meaning from one broadcast to the next.
     */
    private static RemoteViews content;
    private static NotificationCompat.BigTextStyle style;
    private static PendingIntent timeoutPi;
    /**
     * The executor is static, so broadcasts to every instance of this receiver share one worker
     * thread and no two handlers touch the static fields above at the same time.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The broadcast stays pending until the work is done, so the process is kept for it.
        final PendingResult result = goAsync();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleIntent(intent);
                } finally {
                    // finish sits in finally so the pending broadcast is released even when a
                    // handler throws; otherwise the system would hold the broadcast until it timed
                    // out.
                    result.finish();
                }
            }
        });
    }

    /**
     * The order of checks matters: EXTRA_VALUE_YESNO wins over EXTRA_TIMEOUT, which wins over
     * EXTRA_DISMISS, and an intent that carries only EXTRA_NOTIF is taken as a new request to
     * show. A dismiss intent also carries EXTRA_NOTIF, so it gets past the early return.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (!intent.hasExtra(EXTRA_NOTIF) && !intent.hasExtra(EXTRA_TIMEOUT))
            return;

        // The same deserialized notification is passed to whichever handler is chosen.
        GenericNotification notif = (GenericNotification) intent.getSerializableExtra(EXTRA_NOTIF);
        if (intent.hasExtra(EXTRA_VALUE_YESNO)) {
            // The default true is never used, because the key was just found to be present.
            onHandleFeedback(intent.getBooleanExtra(EXTRA_VALUE_YESNO, true), notif);
        } else if (intent.hasExtra(EXTRA_TIMEOUT)) {
            onHandleTimeout(notif);
        } else if (intent.hasExtra(EXTRA_DISMISS)) {
            onHandleDismiss(notif);
        } else {
            onShowFeedbackRequest(notif);
        }
    }

    /**
     * Handles the delete intent set in onShowFeedbackRequest and records one analytics event plus
     * a "dismiss" feedback for this notification id.
     */
    private void onHandleDismiss(GenericNotification notif) {
        AnalyticsUtils.sendEvent("Notification dismissed", "Feedback notification", null, null);
        SendFeedbackJob.send(new Feedback("notification", notif.id, "dismiss"));
    }

    /**
     * When value is true and NotificationUtils finds an edit action, nothing is sent from here.
     * EditFeedbackActivity is opened with the notification and the action, the request is removed,
     * and system dialogs such as the notification shade are closed so the activity can be seen.
     * Otherwise "yes" or "no" goes to the server and to analytics, and the matching response text
     * from getResponse is shown.
     */
    private void onHandleFeedback(boolean value, GenericNotification notif) {
        if (value) {
            NotificationAction editAction = NotificationUtils.getEditAction(notif);
            if (editAction != null) {
                Intent i = new Intent(App.CONTEXT, EditFeedbackActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(EXTRA_NOTIF, notif);
                i.putExtra("EXTRA_EDIT_ACTION", editAction);
                App.CONTEXT.startActivity(i);
                NotificationManager manager = (NotificationManager) App.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notif.id.hashCode());
                App.CONTEXT.sendBroadcast(
                        new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } else {
                SendFeedbackJob.send(new Feedback("notification", notif.id, "yes"));
                AnalyticsUtils.sendEvent("Notification feedback", "Yes", null, null);
                String yesResponse = getResponse("yes", notif);
                showResponseNotif(yesResponse, notif);
            }
        } else {
            SendFeedbackJob.send(new Feedback("notification", notif.id, "no"));
            AnalyticsUtils.sendEvent("Notification feedback", "No", null, null);
            String noResponse = getResponse("no", notif);
            showResponseNotif(noResponse, notif);
        }
    }

    /**
     * A null or empty response just removes the request and stops there. Otherwise the response
     * reuses the slot notif.id.hashCode(), so it replaces the request in place. setDefaults(0)
     * keeps it without sound or vibration, and a timeout alarm is set to cancel it.
     */
    private void showResponseNotif(String response, GenericNotification notif) {
        if (TextUtils.isEmpty(response)) {
            NotificationManager notifManager = (NotificationManager) App.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.cancel(notif.id.hashCode());
            return;
        }
        String title = "FacesIn";
        if (notif.msg.title != null) {
            title = notif.msg.title;
        }
        Intent intent = new Intent();
        PendingIntent contentPi = PendingIntent.getActivity(App.CONTEXT, 0, intent, 0);
        builder = new NotificationCompat.Builder(App.CONTEXT);
        builder.setTicker(response);
        builder.setDefaults(0);
        builder.setContentTitle(title);
        builder.setContentText(response);
        builder.setDeleteIntent(null);
        builder.setContentIntent(contentPi);
        builder.setSmallIcon(R.drawable.ic_stat_facesin);
        builder.setOngoing(false);

        AlarmManager am = (AlarmManager) App.CONTEXT.getSystemService(Context.ALARM_SERVICE);
        Intent timeoutIntent = new Intent(App.CONTEXT, getClass());
        timeoutIntent.putExtra(EXTRA_TIMEOUT, true);
        timeoutIntent.putExtra(EXTRA_NOTIF, notif);
        // The notification id makes each notification's request code distinct, so
        // FLAG_UPDATE_CURRENT doesn't overwrite another notification's pending timeout, and the
        // alarm set below replaces only this notification's earlier one. For example, id "abc"
        // gives "abctimeout".hashCode().
        timeoutPi = PendingIntent.getBroadcast(App.CONTEXT, (notif.id + "timeout").hashCode(), timeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC uses wall-clock time and does not wake a sleeping device, so the cancel can run
        // later than 3000 ms from now.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 3 * 1000, timeoutPi);

        NotificationManager notifManager = (NotificationManager) App.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.notify(notif.id.hashCode(), builder.build());
    }

    /**
     * Removes whatever notification holds this id's slot, which is the response shown by
     * showResponseNotif.
     */
    private void onHandleTimeout(GenericNotification notif) {
        NotificationManager notifManager = (NotificationManager) App.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(notif.id.hashCode());
    }

    /**
     * The request is built only on API level 11 and above, although the analytics event is always
     * sent. Each of the No, Yes and content PendingIntents gets a request code that mixes in the
     * current time, so FLAG_UPDATE_CURRENT does not merge it with the intents of an earlier
     * request.
     */
    private void onShowFeedbackRequest(GenericNotification notif) {
        AnalyticsUtils.sendEvent("Notification received", "Feedback notification received", null, null);
        NotificationManager notifManager = (NotificationManager) App.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap userPhoto;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            String title = "FacesIn";
            if (notif.msg.title != null) {
                title = notif.msg.title;
            }
            content = new RemoteViews(App.CONTEXT.getPackageName(), R.layout.feedback_notification);
            style = new NotificationCompat.BigTextStyle();

            content.setTextViewText(R.id.invite_text, notif.msg.text);
            content.setTextViewText(R.id.feedbackNotifTitle, title);

            style.setBigContentTitle(title);
            style.bigText(notif.msg.text);
            style.setSummaryText(notif.msg.summary);

            userPhoto = null;
            String url;
            try {
                // A person's photo takes precedence over the message's own photo.
                if (notif.msg.person != null) {
                    url = notif.msg.person.photo;
                } else {
                    url = notif.msg.photo;
                }
                // Picasso's get() blocks until the bitmap is loaded, resized to the dp64 dimension
                // and center-cropped; an IOException skips the image and the large icon.
                userPhoto = Picasso.with(App.CONTEXT)
                        .load(url)
                        .resizeDimen(R.dimen.dp64, R.dimen.dp64).centerCrop().get();
                if (userPhoto != null) {
                    content.setImageViewBitmap(R.id.invite_user_image, userPhoto);
                }

            } catch (IOException e) {
            }

            Intent noIntent = new Intent(App.CONTEXT, getClass());
            noIntent.putExtra(EXTRA_NOTIF, notif);
            noIntent.putExtra(EXTRA_VALUE_YESNO, false);
            // For example, id "abc" at time 1000 hashes the string "abc1000yesfeedback", so two
            // requests for the same id made at different milliseconds get separate PendingIntents.
            PendingIntent rateNoPi = PendingIntent.getBroadcast(App.CONTEXT, (notif.id + System.currentTimeMillis() + "yesfeedback").hashCode(), noIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            content.setOnClickPendingIntent(R.id.rate_notif_no, rateNoPi);

            PendingIntent rateYesPi;
            NotificationAction editAction = NotificationUtils.getEditAction(notif);
            // With an edit action, Yes opens EditFeedbackActivity straight from the notification;
            // without one, Yes broadcasts back here with EXTRA_VALUE_YESNO set to true, as No does
            // with false.
            if (editAction != null) {
                Intent yesIntent = new Intent(App.CONTEXT, EditFeedbackActivity.class);
                yesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                yesIntent.putExtra(EXTRA_NOTIF, notif);
                yesIntent.putExtra("EXTRA_EDIT_ACTION", editAction);
                rateYesPi = PendingIntent.getActivity(App.CONTEXT, (notif.id + System.currentTimeMillis() + "nofeedback").hashCode(), yesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent yesIntent = new Intent(App.CONTEXT, getClass());
                yesIntent.putExtra(EXTRA_NOTIF, notif);
                yesIntent.putExtra(EXTRA_VALUE_YESNO, true);
                rateYesPi = PendingIntent.getBroadcast(App.CONTEXT, (notif.id + System.currentTimeMillis() + "nofeedback").hashCode(), yesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            content.setOnClickPendingIntent(R.id.rate_notif_yes, rateYesPi);

            Intent deleteIntent = new Intent(App.CONTEXT, getClass());
            deleteIntent.putExtra(EXTRA_DISMISS, true);
            deleteIntent.putExtra(EXTRA_NOTIF, notif);
            // The request code equals the notification's own id number, so a later request for the
            // same id overwrites this delete intent's extras under FLAG_UPDATE_CURRENT.
            PendingIntent deletePi = PendingIntent.getBroadcast(App.CONTEXT, notif.id.hashCode(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent contentIntent = new Intent(App.CONTEXT, FullNotificationActivity.class);
            contentIntent.putExtra("EXTRA_NOTIFICATION", notif);
            PendingIntent contentPi = PendingIntent.getActivity(App.CONTEXT, (notif.id + System.currentTimeMillis()).hashCode(), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder = new NotificationCompat.Builder(App.CONTEXT);
            builder.setTicker(notif.msg.text);
            builder.setContent(content);
            if (userPhoto != null) {
                builder.setLargeIcon(userPhoto);
            }
            builder.setContentIntent(contentPi);
            // The same No and Yes PendingIntents serve both the buttons in the custom layout and
            // the standard notification actions.
            builder.addAction(R.drawable.ic_action_rating_bad, "No", rateNoPi);
            builder.addAction(R.drawable.ic_action_rating_good_white, "Yes", rateYesPi);
            builder.setSmallIcon(R.drawable.ic_stat_facesin);
            builder.setOngoing(false);
            builder.setStyle(style);
            // DEFAULT_ALL gives the request sound, vibration and lights, unlike the silent
            // response notification.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setDeleteIntent(deletePi);
            notifManager.notify(notif.id.hashCode(), builder.build());


            Intent timeoutIntent = new Intent(App.CONTEXT, getClass());
            timeoutIntent.putExtra(EXTRA_TIMEOUT, true);
            timeoutPi = PendingIntent.getBroadcast(App.CONTEXT, (notif.id + "timeout" + System.currentTimeMillis()).hashCode(), timeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Searches every action of type "feedback" that has sub-actions, in order, and returns the
     * response of the first sub-action whose type equals actionTitle. It returns null when there
     * are no actions or no match, and showResponseNotif treats that as cancel only. For example,
     * [{type "feedback", actions [{type "no", response "Thanks"}]}] with "no" gives "Thanks".
     */
    private String getResponse(String actionTitle, GenericNotification notif) {
        if (notif.actions != null) {
            for (NotificationAction action : notif.actions) {
                if ("feedback".equals(action.type) && action.actions != null) {
                    for (NotificationAction subAction : action.actions) {
                        if (actionTitle.equals(subAction.type)) {
                            return subAction.response;
                        }
                    }
                }
            }
        }
        return null;
    }
}
