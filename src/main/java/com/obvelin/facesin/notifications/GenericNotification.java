/*
 * Holds the serializable payload of one pushed notification, which is passed between components as
 * an Intent extra. The explicit serialVersionUID fixes the stream identifier, so compatible
 * changes to the class don't break deserialization.
 */
package com.obvelin.facesin.notifications;

import java.io.Serializable;
import java.util.Arrays;

public class GenericNotification implements Serializable {
    private static final long serialVersionUID = 5527293074224192454L;
    public NotificationAction[] actions;
    public NotificationMessage msg;
    public String id;
    public boolean useful;
    public NotificationTarget to;
    public long[] vibrate;

    public GenericNotification() {
    }

    /**
     * id, useful and vibrate keep their defaults here; id stays null until it is assigned.
     */
    public GenericNotification(NotificationTarget to, NotificationMessage msg, NotificationAction[] actions) {
        this.msg = msg;
        this.actions = actions;
        this.to = to;
    }

    @Override
    public String toString() {
        return "GenericNotification{" +
                "actions=" + Arrays.toString(actions) +
                ", msg=" + msg +
                ", id='" + id + '\'' +
                ", useful=" + useful +
                ", to=" + to +
                ", vibrate=" + Arrays.toString(vibrate) +
                '}';
    }
}
