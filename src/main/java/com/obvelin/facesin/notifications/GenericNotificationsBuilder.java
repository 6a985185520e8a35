/*
 * Routes the first notification of a pushed batch to the component that shows it. A notification
 * aimed at a user of a social network is dropped unless the app is logged in to that network, a
 * logged-in person has been loaded and that person's face id for the network equals the target id.
 * The remaining checks run in a fixed order and the first match wins: message faces, then message
 * person, then a single action of type checkin, feedback or invitesgeofence, and anything else
 * goes to ActionNotificationBuilder.
 */
package com.obvelin.facesin.notifications;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obvelin.facesin.App;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.FacesPerson;
import com.obvelin.facesin.social.SocialRequestFactory;

public class GenericNotificationsBuilder {
    public static void onGenericNotificationEvent(GenericNotification[] genericNotifications, Context applicationContext) {

        // If we got no notif, bail
        if (genericNotifications == null || genericNotifications.length == 0 || genericNotifications[0] == null) {
            return;
        }

        // Only element 0 is inspected; the whole array is passed on only for story notifications.
        GenericNotification notification = genericNotifications[0];

        NotificationTarget to = notification.to;
        if (to != null && !TextUtils.isEmpty(to.sn)) {
            // If the "to" field exists and is from another social network that we are not linked we
            // should also not show the notification
            if (!SocialRequestFactory.get(null, to.sn).isLoggedIn(App.CONTEXT)) {
                return;
            }
            // To bail out the remaining cases, we must check if the notification was intended to the
            // person logged in
            FacesPerson person = FacesInHttpClient.getMeFacesPerson();
            // person is only checked for null here; the id compared below comes from
            // FacesPerson.getFaceId.
            if (person == null) {
                log("ME Faces is null. Not showing notif");
                return;
            }
            String id = FacesPerson.getFaceId(to.sn);
            // to.id is dereferenced, so a target that has sn set must also carry an id.
            if (!to.id.equals(id)) {
                log("ME Face ID is != than TO ID. Not showing notif. Our id is " + id + " and theirs is " + to.id);
                return;
            }
            log("All good. Will show notif");
        }


        // A message with both faces and person goes to MeNotificationsBuilder, because that check
        // comes first.
        if (notification.msg != null && notification.msg.faces != null){
            MeNotificationsBuilder.onNotificationMeEvent(notification, applicationContext);
        }else if(notification.msg != null && notification.msg.person != null){
            StoryNotificationBuilder.onNotificationEvent(genericNotifications, applicationContext);
        } else if (notification.actions != null && notification.actions.length == 1 && notification.actions[0] != null && "checkin".equals(notification.actions[0].type)){
            CheckinNotificationBuilder.onCheckinNotification(notification, applicationContext);
        } else if (notification.actions != null && notification.actions.length == 1 && notification.actions[0] != null && "feedback".equals(notification.actions[0].type)){
            // The intent names the receiver class and carries only EXTRA_NOTIF, which
            // FeedbackNotificationReceiver treats as a request to show the notification.
            Intent i = new Intent(applicationContext, FeedbackNotificationReceiver.class);
            i.putExtra(FeedbackNotificationReceiver.EXTRA_NOTIF, notification);
            i.setAction(FeedbackNotificationReceiver.RECEIVER_ACTION);
            App.CONTEXT.sendBroadcast(i);
        }else if(notification.actions != null && notification.actions.length == 1 && notification.actions[0] != null && "invitesgeofence".equals(notification.actions[0].type)){
            // Delivered only to this app's receiver for this action string.
            Intent i = new Intent("com.obvelin.faces.in.InviteGeoFenceNotif.Event");
            i.setPackage(applicationContext.getPackageName());
            i.putExtra(FeedbackNotificationReceiver.EXTRA_NOTIF, notification);
            App.CONTEXT.sendBroadcast(i);
            System.out.println("Will send broadcast with action: com.obvelin.faces.in.InviteGeoFenceNotif.Event");
        } else {
            Log.d("GcmIntent","Entra no actionNotifi");
            ActionNotificationBuilder.onActionNotification(notification, applicationContext);
        }

    }

    /**
     * The argument is discarded, so the log calls above produce no output.
     */
    private static void log(String s) {
    }
}
