/*
 * Handles a tap on a notification action off the main thread. It closes the notification shade,
 * cancels the notification, and logs the tap as an analytics event and as feedback. Then it
 * repeats the incoming intent's action, data, type and extras as a new intent and opens it through
 * a chooser whose title is the chooser text.
 */
package com.obvelin.facesin.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;

import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.jobs.SendFeedbackJob;

public class NotificationOpenedService extends IntentService {

    public static final String EXTRA_NOTIF_OPENED_ACTION = "EXTRA_NOTIF_OPENED_ACTION";
    public static final String EXTRA_NOTIF_CHOOSER_TEXT = "EXTRA_NOTIF_CHOOSER_TEXT";
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String EXTRA_NOTIF_ID = "EXTRA_NOTIF_ID";

    public NotificationOpenedService() {
        super("NotifOpenedService");
    }

    public NotificationOpenedService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Closing system dialogs collapses the notification shade so the chooser is visible.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            String actionText = intent.getStringExtra(EXTRA_NOTIF_OPENED_ACTION);
            String chooserText = intent.getStringExtra(EXTRA_NOTIF_CHOOSER_TEXT);
            String action = intent.getStringExtra(EXTRA_ACTION);
            String notifId = intent.getStringExtra(EXTRA_NOTIF_ID);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification is cancelled using the hash of its string id, which only matches if
            // it was posted under that same hash.
            mNotificationManager.cancel(notifId.hashCode());

            AnalyticsUtils.sendEvent("Notification opened", actionText, null, null);
            SendFeedbackJob.send(new Feedback("notification", notifId, action));

            try {
                // The copied extras also include this service's own keys, which the target
                // activity receives as well.
                Intent i = new Intent(intent.getAction());
                i.putExtras(intent.getExtras());
                i.setDataAndType(intent.getData(), intent.getType());
                i = Intent.createChooser(i, chooserText);
                // NEW_TASK is needed because the activity is started from a service, not from an
                // activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
