/*
 * Static lookups over a GenericNotification's message and top-level actions, used to pick a photo
 * and to find feedback and edit actions.
 */
package com.obvelin.facesin.notifications;

public class NotificationUtils {
    /**
     * The message photo comes first, then person.photo. The last non-null action photo overrides
     * both. For example, a msg.photo of "a" with action photos null, "b", "c" gives "c".
     */
    public static String getPhoto(GenericNotification notification) {
        if (notification == null) return null;
        String photo = null;
        if (notification.msg != null) {
            photo = notification.msg.photo;
            if (photo == null && notification.msg.person != null) photo = notification.msg.person.photo;
        }
        if (notification.actions != null) {
            for (NotificationAction action : notification.actions) {
                if (action == null) continue;
                if (action.photo != null)
                    photo = action.photo;
            }
        }
        return photo;
    }

    /**
     * Returns the first "edit" child inside any "feedback" action, searching in array order, or
     * null if there is none.
     */
    public static NotificationAction getEditAction(GenericNotification notif) {
        if (notif.actions == null) return null;
        for (NotificationAction action : notif.actions) {
            if (action == null) continue;
            if ("feedback".equals(action.type)) {
                final NotificationAction[] actions = action.actions;
                if (actions == null) continue;
                for (NotificationAction childAction : actions) {
                    if ("edit".equals(childAction.type)) return childAction;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first top-level action whose type is "feedback". Null entries are skipped.
     */
    public static NotificationAction getFeedbackAction(GenericNotification notif) {
        if (notif.actions == null) return null;
        for (NotificationAction action : notif.actions) {
            if (action == null) continue;
            if ("feedback".equals(action.type)) return action;
        }
        return null;
    }
}
