/*
 * Handles two kinds of intent on the IntentService worker thread: the delete intents of shown
 * notifications, recognised by the EXTRA_DELETE_UNREAD flag, and pushes forwarded by
 * GcmBroadcastReceiver. Pushes are parsed with Gson and handed to GenericNotificationsBuilder,
 * while dismissals queue one SendFeedbackJob per notification id and then empty the
 * NotificationsProvider's unread list.
 */
package com.obvelin.facesin.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.obvelin.facesin.App;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.NotificationsProvider;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.jobs.SendFeedbackJob;
import com.obvelin.facesin.notifications.GenericNotification;
import com.obvelin.facesin.notifications.GenericNotificationsBuilder;

import static com.obvelin.facesin.notifications.StoryNotificationBuilder.EXTRA_DELETE_ID;
import static com.obvelin.facesin.notifications.StoryNotificationBuilder.EXTRA_DELETE_IDS;
import static com.obvelin.facesin.notifications.StoryNotificationBuilder.EXTRA_DELETE_TYPE;
import static com.obvelin.facesin.notifications.StoryNotificationBuilder.EXTRA_DELETE_UNREAD;

/**
 * Runs off the main thread. A push (handed over by GcmBroadcastReceiver) carries its
 * notifications as a JSON array in the "notification" extra, and goes to
 * GenericNotificationsBuilder. The notifications' delete intents come here too: the dismissal is
 * reported for each id and the stored unread notifications are cleared.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Checked before the message type, so a delete intent never reaches the push parsing
        // below.
        if (intent.getBooleanExtra(EXTRA_DELETE_UNREAD, false)) {
            onDismiss(intent);
            return;
        }
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        // Other GCM message types are ignored, but the wake lock is still released below.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // Gson turns the JSON array string into one GenericNotification per element.
            GenericNotification[] notifications = new Gson().fromJson(intent.getStringExtra("notification"), GenericNotification[].class);
            GenericNotificationsBuilder.onGenericNotificationEvent(notifications, getApplicationContext());
        }
        // Releases the wake lock GcmBroadcastReceiver took for this intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void onDismiss(Intent intent) {
        AnalyticsUtils.sendEvent("Notification dismissed", intent.getStringExtra(EXTRA_DELETE_TYPE), null, null);
        String id = intent.getStringExtra(EXTRA_DELETE_ID);
        // A single id takes precedence; without it, the id array is used, so one dismiss feedback
        // job is queued per id.
        String[] ids = id != null ? new String[]{id} : intent.getStringArrayExtra(EXTRA_DELETE_IDS);
        for (String notifId : ids) {
            SendFeedbackJob.send(new Feedback("notification", notifId, "dismiss"));
        }
        // Empties the stored unread list after the feedback jobs are queued.
        NotificationsProvider.getInstance(App.CONTEXT).clearUnread();
    }
}
