/*
 * Holds notification ids used with notify, cancel and startForeground. Each feature has its own
 * value, so one feature's notification never replaces another's.
 */
package com.obvelin.facesin.notifications;

public class NotificationsConstants {

    public static final int STORY_NOTIFICATION_ID = 1;
    public static final int IGNORE_NOTIFICATION_ID = 2;
    public static final int SOCIAL_REQUEST_ID = 3;
    public static final int CHECKIN_NOTIFICATION_ME = 4;
    public static final int CHECKIN_NOTIFICATION = 5;
    public static final int ACTION_NOTIFICATION = 6;
    public static final int RATING_USEFUL_NOTIF = 7;
    public static final int NOTIF_INVITE_SERVICE = 8;
    public static final int NOTIF_FEEDBACK_SERVICE = 9;
    public static final int NOTIF_INVITEGEOFENCE_SERVICE = 10;

}
