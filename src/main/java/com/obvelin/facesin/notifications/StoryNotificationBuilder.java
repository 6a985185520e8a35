/*
 * Turns pushed story notifications into one Android status-bar notification. Incoming entries are
 * filtered and stored through NotificationsProvider. The whole unread list is then rendered,
 * either as a rich single-story notification or as a grouped summary. Both paths post under the
 * same notification id and can mirror the ticker to a Pebble watch by broadcast. Their content and
 * delete intents carry the unread ids as extras so the receiving activity or service can clear
 * them. Images load through Picasso's blocking get, so callers must run off the main thread.
 */
package com.obvelin.facesin.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.FacesInActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.backend.NotificationsProvider;
import com.obvelin.facesin.backend.StringUtils;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.gcm.GcmIntentService;
import com.obvelin.facesin.jobs.SendFeedbackJob;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.storyline.PersonStoriesActivity;
import com.obvelin.facesin.storyline.StoryActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and constants. Unread state lives in NotificationsProvider, and the
 * shown notification lives in the system NotificationManager.
 */
public class StoryNotificationBuilder {
    /**
     * Extra keys shared with the activities and services that receive these intents. A true
     * EXTRA_DELETE_UNREAD marks an intent that clears unread entries.
     */
    public static final String EXTRA_DELETE_UNREAD = "EXTRA_DELETE_UNREAD";
    /**
     * Carries a String array of notification ids, used by the grouped path and by single stories
     * whose network lacks like and comment.
     */
    public static final String EXTRA_DELETE_IDS = "EXTRA_DELETE_IDS";
    /**
     * Carries a label string on dismissal intents sent to GcmIntentService.
     */
    public static final String EXTRA_DELETE_TYPE = "EXTRA_DELETE_TYPE";

    /**
     * Carries one notification id, used by the single-story content, like, comment and delete
     * intents.
     */
    public static final String EXTRA_DELETE_ID = "EXTRA_DELETE_ID";

    /**
     * Stores the accepted entries first and then renders from the provider's full unread list, not
     * only the new batch. The posted notification therefore reflects everything still unread.
     */
    public static void onNotificationEvent(GenericNotification[] notifsList, Context context) {
        AnalyticsUtils.sendEvent("Notification received", "Story notification received",
                null, null);
        NotificationsProvider notifProvider = NotificationsProvider.getInstance(context);
        // Arrays.asList keeps null elements, which is why each entry is null-checked below.
        List<GenericNotification> list = Arrays.asList(notifsList);
        // These entries are dropped without feedback: null ones, ones lacking a story event or id,
        // ones already among the unread, and ones from a network the user is not logged in to.
        for (GenericNotification newNotif : list) {
            // Assumes msg and msg.person are non-null for every non-null entry; only the story
            // event and its id are checked.
            if (newNotif != null && newNotif.msg.person.storyevent != null &&
                    newNotif.msg.person.storyevent.id != null &&
                    !notifProvider.isUnread(newNotif)) {
                // The login check uses the entry's own network value sn, so entries for different
                // networks are judged separately.
                if (SocialRequestFactory.get(null, newNotif.msg.person.storyevent.sn).isLoggedIn(context)) {
                    notifProvider.addNotification(newNotif);
                    // A "receive" feedback job is queued once per entry actually stored, never for
                    // dropped ones.
                    SendFeedbackJob.send(new Feedback(
                            "notification",
                            newNotif.id,
                            "receive"));
                }
            }
        }

        // One unread entry gets the rich layout, and more than one gets the summary. With zero
        // unread nothing is posted and any notification already showing is left as it is.
        if (notifProvider.getUnread().size() == 1) {
            buildSingleItemNotification(notifProvider.getUnread().get(0), context);
        } else if (notifProvider.getUnread().size() > 1) {
            buildMultipleItemsNotification(notifProvider.getUnread(), context);
        }
    }

    /**
     * The ids array is built in list order and attached to both the content and delete intents, so
     * acting on the summary can clear exactly these entries.
     */
    private static void buildMultipleItemsNotification(List<GenericNotification> notifsList, Context context) {
        String[] ids = new String[notifsList.size()];
        int i = 0;
        for (GenericNotification gn : notifsList)
            ids[i++] = gn.id;
        // The ticker and the Pebble message describe only the first entry in the list.
        String ticker = buildTicker(notifsList.get(0).msg.person, context);
        Bitmap userPhoto = null;
        String contentTitle = "";
        String contentText = "";
        String bigText = "";
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        // Collects distinct display names in first-seen order. This count picks one of the three
        // title layouts below.
        List<String> names = new LinkedList<>();
        for (GenericNotification notif : notifsList) {
            if (!names.contains(notif.msg.person.cn))
                names.add(notif.msg.person.cn);
        }
        // With one distinct person, the title is the full name and the large icon is that person's
        // photo. The summary text formats the total entry count into _d_new_check_ins, so three
        // entries pass 3.
        if (names.size() == 1) {
            contentTitle = names.get(0);
            contentText = String.format(Locale.US, context.getString(R.string._d_new_check_ins), notifsList.size());
            // If the photo fails to load, the exception is ignored and userPhoto stays null,
            // leaving the notification without a large icon.
            try {
                userPhoto = Picasso.with(context).load(notifsList.get(0).msg.person.photo).get();
            } catch (IOException e) {
            }
            i = 0;
            for (GenericNotification gn :notifsList) {
                Person person = gn.msg.person;
                StoryEvent storyEvent = person.storyevent;
                // Each line is place then time. A newline is added only before the second and
                // later lines, so there is no leading or trailing break.
                bigText += (i > 0 ? "\n" : "") + storyEvent.place.cn + ", " +
                        StringUtils.getTime(storyEvent.ts, context);
                i++;
            }
        } else if (names.size() == 2) {
            // Only the first space-separated word of each name is used. For "Ann Lee" and "Bob
            // Ray" the title is "Ann", the and string, then "Bob".
            contentTitle = names.get(0).split(" ")[0] + " " + context.getString(R.string.and) + " " + names.get(1).split(" ")[0];
            contentText = String.format(Locale.US, context.getString(R.string._d_new_check_ins), notifsList.size());
            i = 0;
            for (GenericNotification notif : notifsList) {
                Person person = notif.msg.person;
                StoryEvent storyEvent = person.storyevent;
                bigText += (i > 0 ? "\n" : "") +
                        notif.msg.person.cn + " " + context.getString(R.string.at) + " " + storyEvent.place.cn + ", " +
                        StringUtils.getTime(storyEvent.ts, context);
                i++;
            }
        } else {
            // With three or more people, the title is the first person's first word plus a count
            // of the rest. Four distinct names give the first name, the and string, 3 and the
            // others string.
            contentTitle = names.get(0).split(" ")[0] + " " + context.getString(R.string.and) + " " +
                    (names.size() - 1) + " " + context.getString(R.string.others);
            contentText = String.format(Locale.US, context.getString(R.string._d_new_check_ins), notifsList.size());
            i = 0;
            for (GenericNotification notif : notifsList) {
                Person person = notif.msg.person;
                StoryEvent storyEvent = person.storyevent;
                bigText += (i > 0 ? "\n" : "") +
                            notif.msg.person.cn + " " + context.getString(R.string.at) + " " + storyEvent.place.cn + ", " +
                            StringUtils.getTime(storyEvent.ts, context);
                i++;
            }
        }

        // The Pebble mirror is on unless the preference has been explicitly set to false.
        if (PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getBoolean("pref_notifications_pebble_enabled", true)) {
            sendPebbleNotif("FacesIn", ticker);
        }

        style.setBigContentTitle(contentTitle);
        style.bigText(bigText);
        style.setSummaryText(contentText);
        Intent contentIntent;
        contentIntent = new Intent(context, FacesInActivity.class);
        contentIntent.putExtra(EXTRA_DELETE_UNREAD, true);
        contentIntent.putExtra(EXTRA_DELETE_IDS, ids);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new summary overwrites the extras of
        // the same PendingIntent, so tapping it always carries the latest ids.
        PendingIntent contentPi = PendingIntent.getActivity(context,
                0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(context, GcmIntentService.class);
        deleteIntent.putExtra(EXTRA_DELETE_UNREAD, true);
        deleteIntent.putExtra(EXTRA_DELETE_TYPE, "Story Notification dismissed");
        deleteIntent.putExtra(EXTRA_DELETE_IDS, ids);
        // The request code comes from the ids array's hash, so different sets of unread entries
        // get separate delete PendingIntents.
        PendingIntent deletePi = PendingIntent.getService(context, Arrays.hashCode(ids), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_stat_facesin)
                .setWhen(0)
                .setAutoCancel(true)
                .setDeleteIntent(deletePi)
                .setLargeIcon(userPhoto)
                .setTicker(ticker)
                .setStyle(style)
                .setOnlyAlertOnce(true)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(contentPi);
        Notification n = b.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The single and the grouped notification both post under the same id, so each call replaces the
        // story notification already showing. With setOnlyAlertOnce, an update to that slot does
        // not sound again.
        notificationManager.notify(NotificationsConstants.STORY_NOTIFICATION_ID, n);
    }

    /**
     * Formats name, place and time-ago into user_was_at_place_timeago. It requires the person's
     * story event and place to be non-null.
     */
    private static String buildTicker(Person person, Context context) {
        String name = person.cn;
        String place = person.storyevent.place.cn;
        String timeAgo = StringUtils.getTimeAgo(person.storyevent.ts);
        return String.format(Locale.US, context.getString(R.string.user_was_at_place_timeago),
                name, place, timeAgo);
    }

    /**
     * If person, story event or context is null, nothing is posted and no error is raised. msg
     * itself is dereferenced before this check.
     */
    public static void buildSingleItemNotification(GenericNotification genericNotification, Context context) {
        if (genericNotification.msg.person != null && genericNotification.msg.person.storyevent != null && context != null) {
            float density = context.getResources().getDisplayMetrics().density;
            String title = genericNotification.msg.person.cn;
            NotificationCompat.BigTextStyle textStyle = null;
            StoryEvent storyEvent = genericNotification.msg.person.storyevent;
            String ticker = buildTicker(genericNotification.msg.person, context);
            String text = storyEvent.place.cn;
            boolean isExtensible = false;
            // When the message has its own text, that text replaces both the ticker and the place
            // line. A BigTextStyle is then used instead of the map or photo picture.
            if (genericNotification.msg.text != null) {
                ticker = genericNotification.msg.text;
                text = genericNotification.msg.text;
                isExtensible = true;
                textStyle = new NotificationCompat.BigTextStyle();
                textStyle.setBigContentTitle(title);
                textStyle.bigText(text);
                if (genericNotification.msg != null && genericNotification.msg.summary != null)
                    textStyle.setSummaryText(genericNotification.msg.summary);
            }
            if (PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getBoolean("pref_notifications_pebble_enabled", true)) {
                sendPebbleNotif("FacesIn", ticker);
            }

            // Extra-large screens get a fixed picture width, other screens use the full display width
            int width = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  Configuration.SCREENLAYOUT_SIZE_XLARGE ?
                    (int) (478 * density) :
                    context.getResources().getDisplayMetrics().widthPixels;
            int height = (int) (192 * density);
            // The map URL uses the first character of the person's name, but the story's own photo
            // replaces the map whenever it is present.
            String url = StringUtils.getMapUrl(storyEvent.place, width, height, "roadmap", genericNotification.msg.person.cn.charAt(0) + "");
            url = (storyEvent.photo != null) ? storyEvent.photo : url;
            Bitmap bitmap = null;
            Bitmap userPhoto = null;

            try {
                // The big picture is fetched only on Jelly Bean and later. If that fetch throws,
                // the user photo fetch is skipped too and both bitmaps stay null.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    bitmap = Picasso.with(context).load(url).resize(width, height).centerCrop().get();
                userPhoto = Picasso.with(context).load(genericNotification.msg.person.photo).resize((int) (64 * density), (int) (64 * density)).centerCrop().get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent contentIntent;
            contentIntent = new Intent(context, StoryActivity.class);
            contentIntent.putExtra("EXTRA_PERSON", genericNotification.msg.person);
            contentIntent.putExtra("EXTRA_STORY_EVENT", storyEvent);
            contentIntent.putExtra(EXTRA_DELETE_UNREAD, true);
            contentIntent.putExtra(EXTRA_DELETE_ID, genericNotification.id);
            // Networks without like and comment open FacesInActivity with a one-element ids array
            // instead of the story screen, as the grouped path does.
            if (!SocialRequestFactory.get(null, storyEvent.sn).supportsLikeAndComment()) {
                contentIntent = new Intent(context, FacesInActivity.class);
                contentIntent.putExtra(EXTRA_DELETE_UNREAD, true);
                contentIntent.putExtra(EXTRA_DELETE_IDS, new String[] { genericNotification.id });
            }

            // The back stack places PersonStoriesActivity's parents under the content intent. The
            // person's hash is the request code.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(PersonStoriesActivity.class);
            stackBuilder.addNextIntent(contentIntent);
            PendingIntent contentPi = stackBuilder.getPendingIntent(genericNotification.msg.person.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bitmap);
            style.bigLargeIcon(userPhoto);
            style.setBigContentTitle(title);
            style.setSummaryText(text);

            Intent likeIntent = new Intent(context, StoryActivity.class);
            likeIntent.setAction("ACTION_LIKE");
            likeIntent.putExtra(EXTRA_DELETE_ID, genericNotification.id);
            likeIntent.putExtra("EXTRA_STORY_EVENT", storyEvent);
            likeIntent.putExtra("EXTRA_PERSON", genericNotification.msg.person);
            TaskStackBuilder likeBuilder = TaskStackBuilder.create(context);
            likeBuilder.addParentStack(StoryActivity.class);
            likeBuilder.addNextIntent(likeIntent);

            Intent commentIntent;
            commentIntent = new Intent(context, StoryActivity.class);
            commentIntent.setAction("ACTION_COMMENT");
            commentIntent.putExtra("EXTRA_STORY_EVENT", storyEvent);
            commentIntent.putExtra(EXTRA_DELETE_ID, genericNotification.id);
            commentIntent.putExtra("EXTRA_PERSON", genericNotification.msg.person);
            TaskStackBuilder commentBuilder = TaskStackBuilder.create(context);
            commentBuilder.addParentStack(StoryActivity.class);
            commentBuilder.addNextIntent(commentIntent);
            // Like and comment share a request code but set different actions. The intents
            // therefore compare unequal and yield two separate PendingIntents.
            PendingIntent likePi = likeBuilder.getPendingIntent(storyEvent.id.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent commentPi = commentBuilder.getPendingIntent(storyEvent.id.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

            Intent usefulIntent = new Intent(context, NotifRatingService.class);
            usefulIntent.putExtra("EXTRA_NOTIF", genericNotification);
            // Mixing in the current time gives the rating, invite and ignore PendingIntents fresh
            // request codes on each build, so earlier ones are not overwritten.
            PendingIntent usefulPi = PendingIntent.getService(context, (storyEvent.id.hashCode() + System.currentTimeMillis() + "useful").hashCode(), usefulIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent inviteIntent = new Intent(context, NotifInviteService.class);
            inviteIntent.putExtra("EXTRA_NOTIF", genericNotification);
            PendingIntent invitePi = PendingIntent.getService(context, (storyEvent.id.hashCode() + System.currentTimeMillis() + "invite").hashCode(), inviteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent ignoreIntent = new Intent(context, IgnoreService.class);
            ignoreIntent.putExtra(IgnoreService.EXTRA_PERSON, genericNotification.msg.person);
            ignoreIntent.putExtra(IgnoreService.EXTRA_NOTIF_ID, genericNotification.id);
            PendingIntent ignorePi = PendingIntent.getService(context, (storyEvent.id.hashCode() + System.currentTimeMillis() + "ignore").hashCode(), ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent deleteIntent = new Intent(context, GcmIntentService.class);
            deleteIntent.putExtra(EXTRA_DELETE_UNREAD, true);
            deleteIntent.putExtra(EXTRA_DELETE_TYPE, "Story Notification dismissed");
            deleteIntent.putExtra(EXTRA_DELETE_ID, genericNotification.id);
            // The default delete intent tells GcmIntentService to clear this one entry, keyed by
            // its id hash.
            PendingIntent deletePi = PendingIntent.getService(context, genericNotification.id.hashCode(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // An "onDismiss" action may replace the default delete intent
            if (genericNotification.actions != null) {
                // Only subactions of "onDismiss" entries count. Unknown types are ignored, and
                // when several match, the last one seen wins.
                for (NotificationAction action : genericNotification.actions) {
                    if (action != null && "onDismiss".equals(action.type)) {
                        if (action.actions != null) {
                            for (NotificationAction subAction : action.actions) {
                                if (subAction != null) {
                                    if ("invite".equals(subAction.type))
                                        deletePi = invitePi;
                                    else if ("useful".equals(subAction.type))
                                        deletePi = usefulPi;
                                    else if ("ignore".equals(subAction.type))
                                        deletePi = ignorePi;
                                }
                            }
                        }
                    }
                }
            }

            NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_stat_facesin)
                    .setWhen(storyEvent.ts * 1000L)
                    .setDeleteIntent(deletePi)
                    .setAutoCancel(true)
                    .setLargeIcon(userPhoto)
                    .setTicker(ticker);
            // Custom text takes priority, then the picture if it loaded. Otherwise the
            // notification stays in the plain layout.
            if (isExtensible)
                b.setStyle(textStyle);
            else if (bitmap != null)
                b.setStyle(style);
            b.setOnlyAlertOnce(true)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_ALL);

            b.setContentIntent(contentPi);
            // Like and comment buttons appear only for networks other than faces.in that support
            // them, and only when the story has a nonzero timestamp.
            if (!storyEvent.sn.equals("faces.in") && storyEvent.ts != 0 && SocialRequestFactory.get(null, storyEvent.sn).supportsLikeAndComment()) {
                b.addAction(R.drawable.ic_action_rating_good_white, context.getString(R.string.like_action), likePi);
                b.addAction(R.drawable.ic_action_social_chat_white, context.getString(R.string.comment_action), commentPi);
            }
            Notification n = b.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id as the grouped summary, so this replaces whatever story
            // notification is currently showing.
            notificationManager.notify(NotificationsConstants.STORY_NOTIFICATION_ID, n);
        }
    }

    /**
     * Broadcasts a Pebble alert whose notificationData is a JSON array holding one object with
     * title and body. It is sent through App.CONTEXT rather than a caller's context.
     */
    private static void sendPebbleNotif(String title, String ticker) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.getpebble.action.SEND_NOTIFICATION");
        Map<String, String> map = new HashMap<>();
        map.put("title", title);
        map.put("body", ticker);
        // Create json object to hold a notification to send to pebble
        final JSONObject jsonData = new JSONObject(map);
        // Convert json data into json string
        String notificationData = new JSONArray().put(jsonData).toString();

        messageIntent.putExtra("messageType", "PEBBLE_ALERT");
        messageIntent.putExtra("sender", "FacesIn");
        messageIntent.putExtra("notificationData", notificationData);
        App.CONTEXT.sendBroadcast(messageIntent);
    }
}
