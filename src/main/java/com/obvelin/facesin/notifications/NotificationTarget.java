/*
 * Holds a serializable pair of sn and id strings.
 */
package com.obvelin.facesin.notifications;

import java.io.Serializable;

public class NotificationTarget implements Serializable {
    private static final long serialVersionUID = 2065048399763261922L;
    public String sn;
    public String id;
}
