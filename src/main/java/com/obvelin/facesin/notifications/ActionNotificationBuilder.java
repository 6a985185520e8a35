/*
 * Builds and posts a notification from a pushed GenericNotification. It records receipt, fills
 * title, text and ticker from the message with fallbacks, wires a delete intent and a content
 * intent, loads an optional large icon, then walks the action list. Each action helper adds a
 * button to the shared builder and returns its PendingIntent. The last non-null one returned
 * replaces the content intent, and an "onDismiss" action can swap the delete intent instead.
 * Request codes are derived from the notification id hash or the current time, so separate
 * PendingIntents do not collapse into one. getCheckinPi is public and is also used by
 * CheckinNotificationBuilder.
 */
package com.obvelin.facesin.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.obvelin.facesin.App;
import com.obvelin.facesin.CheckinNotificationActivity;
import com.obvelin.facesin.FacesInActivity;
import com.obvelin.facesin.FullNotificationActivity;
import com.obvelin.facesin.R;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.backend.AnalyticsUtils;
import com.obvelin.facesin.checkin.CheckinPlacesActivity;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.gcm.GcmIntentService;
import com.obvelin.facesin.jobs.SendFeedbackJob;
import com.obvelin.facesin.social.SocialRequestFactory;
import com.obvelin.facesin.storyline.PersonStoriesActivity;

import java.io.IOException;
import java.util.Locale;

public class ActionNotificationBuilder {

	/**
	 * Receipt is reported before anything is built, so it is counted even if a later step fails.
	 */
	public static void onActionNotification(GenericNotification notif, Context context) {
		AnalyticsUtils.sendEvent("Notification received", "Generic notification received", null, null);
		SendFeedbackJob.send(new Feedback("notification", notif.id, "receive"));

		String ticker;

		// Ticker and body both fall back to a fixed text when there is no message, and title falls
		// back to the app name.
		if (notif.msg != null) {
			ticker = notif.msg.text;
		} else {
			ticker = "FacesIn notification";
		}

		String contentText;

		if (notif.msg != null) {
			contentText = notif.msg.text;
		} else {
			contentText = "FacesIn notification";
		}

		String title = context.getString(R.string.app_name);

		if (notif.msg != null && notif.msg.title != null) {
			title = notif.msg.title;
		}

		final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

		style.setBigContentTitle(title);

		// The summary line in the expanded style is shown only when the message carries one.
		if (notif.msg != null && notif.msg.summary != null) {
			style.setSummaryText(notif.msg.summary);
		}

		style.bigText(contentText);

		// Swiping the notification away sends this intent to GcmIntentService with the id and a
		// dismissal label.
		final Intent deleteIntent = new Intent(context, GcmIntentService.class);

		deleteIntent.putExtra("EXTRA_DELETE_UNREAD", true);
		deleteIntent.putExtra("EXTRA_DELETE_TYPE", "Generic Notification dismissed");
		deleteIntent.putExtra("EXTRA_DELETE_ID", notif.id);

		// Request code is the id hash, so the same notification id reuses and updates one delete
		// PendingIntent rather than creating a new one each time.
		PendingIntent deletePi = PendingIntent.getService(context, notif.id.hashCode(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Tapping by default opens FullNotificationActivity with the same title and text shown in
		// the notification, plus the message summary and photo when a message exists.
		Intent fullNotification = new Intent(context, FullNotificationActivity.class);
		fullNotification.putExtra("extra_text", contentText);
		fullNotification.putExtra("extra_title", title);
		if (notif.msg != null) {
			fullNotification.putExtra("extra_summary", notif.msg.summary);
			fullNotification.putExtra("extra_photo", notif.msg.photo);
		}

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(FullNotificationActivity.class);
		stackBuilder.addNextIntent(fullNotification);

		// The request code is the hash of the current time as a string, so content intents built
		// in different milliseconds stay separate.
		PendingIntent pi = stackBuilder.getPendingIntent(("" + System.currentTimeMillis()).hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

		// setWhen(0) is the default timestamp. setOnlyAlertOnce stops sound and vibration when a
		// notification with the same id is posted again. setAutoCancel removes the notification
		// when tapped.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(title) // required
				.setContentText(contentText) // required
				.setSmallIcon(R.drawable.ic_stat_facesin) // required
				.setWhen(0)
				.setAutoCancel(true)
				.setTicker(ticker)
				.setStyle(style)
				.setDeleteIntent(deletePi).setOnlyAlertOnce(true)
				.setOngoing(false).setContentIntent(pi);

		// With a custom pattern, vibration is left out of the defaults so the pattern takes
		// effect, and the timestamp becomes now. Otherwise DEFAULT_ALL turns on every default: sound,
		// vibration and lights.
		if (notif.vibrate != null) {
			// Notification defaults = notification default settings
			builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);

			// notification custom vibrate
			builder.setVibrate(notif.vibrate);
			builder.setWhen(System.currentTimeMillis());

		} else {
			// notification default settings
			builder.setDefaults(Notification.DEFAULT_ALL);
		}

		builder.setAutoCancel(true);

		// Large icon
		Bitmap myEventPhoto = null;

		// Picasso's get() loads synchronously and blocks the calling thread until the 64dp
		// center-cropped bitmap is ready. On IOException the icon stays null and no large icon is
		// set.
		if (notif.msg != null && notif.msg.photo != null) {
			try {
				myEventPhoto = Picasso.with(context).load(notif.msg.photo).resizeDimen(R.dimen.dp64, R.dimen.dp64).centerCrop().get();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (myEventPhoto != null) {
			builder.setLargeIcon(myEventPhoto);
		}

		// Holds the rating-service intent built by an "onDismiss" action, which may become the
		// delete intent.
		PendingIntent onDismissActionPi = null;

		if (notif.actions != null) {
			// Null entries are skipped. Because each iteration may overwrite the content intent,
			// the last action whose helper returns a PendingIntent decides what a tap opens; for
			// example, [checkin, openurl] ends with the openurl service intent.
			for (NotificationAction notifAction : notif.actions) {
				PendingIntent actionPi = null;

				if (notifAction == null) continue;

				// An openurl action is honored only when a message exists, because the shared text
				// is built from msg.text.
				if (notifAction.type.equals("openurl") && notif.msg != null) {
					actionPi = addOpenurlAction(builder, context, notifAction, notif.msg.text, notif);
				} else if (notifAction.type.equals("invite")) {
					actionPi = addInviteAction(builder, context, notif, notifAction);
				} else if (notifAction.type.equals("checkin")) {
					actionPi = getCheckinPi(true, builder, context, notifAction, notif);
				} else if (notifAction.type.equals("storyline")) {
					actionPi = getStoryLinePi(true, builder, context, notifAction, notif);
				} else if (notifAction.type.equals("showFaces")) {
					// showFaces adds no button; it only replaces the content intent.
					actionPi = getShowFacesPi(context);
				} else if ("onDismiss".equals(notifAction.type)) {
					// An onDismiss action builds two service intents, one to NotifRatingService
					// and one to NotifInviteService, each carrying the whole notification.
					// Suffixes "useful" and "invite" on id hash plus time keep their request codes
					// apart.
					Intent usefulIntent = new Intent(context, NotifRatingService.class);
					usefulIntent.putExtra("EXTRA_NOTIF", notif);
					onDismissActionPi = PendingIntent.getService(context, (notif.id.hashCode() + System.currentTimeMillis() + "useful").hashCode(),
																 usefulIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					Intent inviteIntent = new Intent(context, NotifInviteService.class);
					inviteIntent.putExtra("EXTRA_NOTIF", notif);
					PendingIntent inviteOnDismissPi = PendingIntent.getService(context, (notif.id.hashCode() + System.currentTimeMillis() + "invite")
																											   .hashCode(), inviteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					// The last sub-action of type "invite" or "useful" decides which replaces the
					// delete intent. For [useful, invite] the invite service wins. With neither
					// type present, the original GcmIntentService delete intent is set again.
					for (NotificationAction act : notifAction.actions) {
						if (act == null) continue;

						if ("invite".equals(act.type)) {
							deletePi = inviteOnDismissPi;
						} else if ("useful".equals(act.type)) {
							deletePi = onDismissActionPi;
						}
					}

					builder.setDeleteIntent(deletePi);
				}

				if (actionPi != null) {
					builder.setContentIntent(actionPi);
				}
			}
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the id hash means a later notification with the same id replaces this one.
		// EditFeedbackActivity cancels by the same hash.
		notificationManager.notify(notif.id.hashCode(), builder.build());
	}

	private static PendingIntent getShowFacesPi(Context context) {
		// Opens the FacesIn activity in a fresh task
		Intent showFaces = new Intent(context, FacesInActivity.class);
		showFaces.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// The fixed request code 1002 makes every call return the same PendingIntent, updated in
		// place.
		return PendingIntent.getActivity(context, 1002, showFaces, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	//Pending intent usado para colocar na notificacao
	private static PendingIntent getStoryLinePi(boolean add, NotificationCompat.Builder builder, Context context, NotificationAction notifAction,
	                                            GenericNotification notification) {
		//Cria o pending intent para o Person stories activity
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		//Coloca o parent stack do PersonStoriesActivity
		stackBuilder.addParentStack(PersonStoriesActivity.class);

		// The person passed to the stories screen copies id, sn and cn from the action. Its photo
		// comes from the action, else from the message.
		Person person = new Person();
		person.id = notifAction.id;
		person.sn = notifAction.sn;
		person.cn = notifAction.cn;

		if (notifAction.photo != null) {
			person.photo = notifAction.photo;
		} else if (notification != null && notification.msg != null && notification.msg.photo != null) {
			person.photo = notification.msg.photo;
		}

		// build the local intent to be executed by your handler
		Intent local = new Intent(context, PersonStoriesActivity.class);
		local.putExtra("EXTRA_PERSON", person);
		local.putExtra("EXTRA_SN", person.sn);
		// Stores the notification id in the stories intent along with the person and sn.
		local.putExtra("EXTRA_NOTIF_ID", notification.id);
		local.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// add the extended intent to the back stack
		stackBuilder.addNextIntent(local);

		PendingIntent pi = stackBuilder.getPendingIntent(("" + System.currentTimeMillis()).hashCode(),
		                                                 PendingIntent.FLAG_UPDATE_CURRENT);

		// With add set, a button labeled with the action's cn is added. The PendingIntent is
		// returned either way so callers can use it as the content intent.
		if (add) {
			builder.addAction(R.drawable.ic_action_social_person_notif_action,
			                  notifAction.cn, pi);
		}

		//Retorna o pending intent, para usar como contentIntent
		return pi;
	}

	/**
	 * Order of precedence: the message photo, then the message person's photo, then the actions.
	 * The loop does not stop at a match, so the last action with a photo, or with a place photo,
	 * wins. Returns null when none is found. Without a message, only the actions are looked at.
	 */
	private static String findPhoto(GenericNotification notification) {
		String photo = null;

		if (notification.msg != null && notification.msg.photo != null) {
			photo = notification.msg.photo;
		} else if (notification.msg != null && notification.msg.person != null && notification.msg.person.photo != null) {
			photo = notification.msg.person.photo;
		} else if (notification.actions != null) {
			for (NotificationAction notifAction : notification.actions) {
				if (notifAction == null) continue;

				if (notifAction.photo != null) {
					photo = notifAction.photo;
				} else if (notifAction.place != null && notifAction.place.photo != null) {
					photo = notifAction.place.photo;
				}
			}
		}

		return photo;
	}

	// Gera o contentIntent da notificação (caso necessário adiciona o botao de checkin no builder) e o retorna
	public static PendingIntent getCheckinPi(boolean add, NotificationCompat.Builder builder, Context context, NotificationAction checkinAction,
	                                         GenericNotification notification) {
		// Two destinations: a place whose bbox has an ne corner opens CheckinNotificationActivity
		// with the place details. Otherwise it opens CheckinPlacesActivity in check-in mode.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		Intent intentActivity;

		if (checkinAction != null && checkinAction.place != null && checkinAction.place.bbox != null &&
				checkinAction.place.bbox.ne != null) {
			//Coloca o parent stack do CheckinNotificationActivity
			stackBuilder.addParentStack(CheckinNotificationActivity.class);
			intentActivity = new Intent(context, CheckinNotificationActivity.class);
			//Coloca os parametros no intent activity

			intentActivity.putExtra("sn", checkinAction.sn);
			intentActivity.putExtra("notif-id", notification.id);
			intentActivity.putExtra("msg", notification.msg != null ? notification.msg.text : null);
			intentActivity.putExtra("place", checkinAction.place);
			// The photo follows findPhoto's precedence over the whole notification, not just this
			// action.
			intentActivity.putExtra("photo", findPhoto(notification));
		} else {
			//Coloca o parent stack do CheckinPlacesActivity
			stackBuilder.addParentStack(CheckinPlacesActivity.class);
			intentActivity = new Intent(context, CheckinPlacesActivity.class);
			intentActivity.putExtra("checkin", true);
		}

		intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Both branches get the notification id here; the first branch has already set it, and
		// this repeats the same value.
		intentActivity.putExtra("notif-id", notification.id);

		// add the extended intent to the back stack
		stackBuilder.addNextIntent(intentActivity);

		PendingIntent pi = stackBuilder.getPendingIntent(("" + System.currentTimeMillis()).hashCode(),
		                                                 PendingIntent.FLAG_UPDATE_CURRENT);

		// With add set, checkinAction.sn is read, so callers asking for a button must pass a
		// non-null action.
		if (add) {
			String contentText;

			// An empty sn or "facesin" gives the plain "check in" label. Any other network gets a
			// label formatted with that network's name from SocialRequestFactory.
			if (TextUtils.isEmpty(checkinAction.sn) || "facesin".equals(checkinAction.sn)) {
				contentText = context.getResources().getString(R.string.check_in);
			} else {
				contentText = String.format(Locale.US, context.getResources().getString(R.string.check_in_on_s),
				                            SocialRequestFactory.get(null, checkinAction.sn).getSnCn());
			}

			builder.addAction(R.drawable.ic_action_location_place_dark, contentText, pi);
		}

		//Retorna o pending intent, para dar como contentintent do lugar
		return pi;
	}

	/**
	 * Adds an "open link" button whose tap goes to NotificationOpenedService as a text/plain
	 * ACTION_SEND. It carries an analytics label and chooser title. Returns the same PendingIntent
	 * so it can also become the content intent.
	 */
	public static PendingIntent addOpenurlAction(NotificationCompat.Builder builder, Context context, NotificationAction notifAction, String message,
	                                             GenericNotification notification) {
		String contentText = context.getString(R.string.open_link);
		Intent intent = new Intent(context, NotificationOpenedService.class);

		intent.setAction(Intent.ACTION_SEND);

		// The subject is the _s_link format filled with the app name.
		String title = String.format(context.getString(R.string._s_link), context.getString(R.string.app_name));
		String body = message;
		String url = notifAction.url;

		//Adiciona as extras do servico
		intent.putExtra("EXTRA_NOTIF_OPENED_ACTION", "Generic Notification OPENURL action");
		intent.putExtra("EXTRA_NOTIF_CHOOSER_TEXT", context.getString(R.string.share_link_via));

		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.setType("text/plain");
		// The shared text is the message, a space and the url; message "Hi" and url u give "Hi u".
		intent.putExtra(Intent.EXTRA_TEXT, body + " " + url);
		intent.putExtra("EXTRA_ACTION", "open");
		intent.putExtra("EXTRA_NOTIF_ID", notification.id);

		PendingIntent pi = PendingIntent.getService(context, ("" + System.currentTimeMillis()).hashCode(), intent,
		                                            PendingIntent.FLAG_UPDATE_CURRENT);

		//Add the action
		builder.addAction(R.drawable.ic_action_location_web_site_dark, contentText, pi);

		return pi;
	}


	/**
	 * Adds a "share" button that sends a referral invite through NotificationOpenedService. With
	 * an email on the action it targets that address through a mailto URI; otherwise it is a
	 * plain-text share.
	 */
	public static PendingIntent addInviteAction(NotificationCompat.Builder builder, Context context, GenericNotification notification, NotificationAction notifAction) {
		String contentText = context.getString(R.string.share_facesin);

		String referralLink = FacesInHttpClient.getReferralLink();
		// The referral link is inserted into the share_body format string. That body is reused
		// both in the mailto URI and as EXTRA_TEXT.
		String shareBody = String.format(Locale.US, App.CONTEXT.getString(R.string.share_body), referralLink);
		String shareSubject = App.CONTEXT.getString(R.string.share_subject);

		Intent intent = new Intent(context, NotificationOpenedService.class);

		if (notifAction != null && notifAction.email != null) {
			intent.setAction(Intent.ACTION_SENDTO);

			String to = notifAction.email;
			// Subject and body are concatenated into the URI as they are, without encoding.
			String uri = "mailto:" + to + "?subject=" + shareSubject + "&body=" + shareBody;
			Uri emailUri = Uri.parse(uri);
			intent.setData(emailUri);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			intent.putExtra(Intent.EXTRA_TEXT, shareBody);
		}

		//Adiciona a extra de que é uma acao de Invite
		intent.putExtra("EXTRA_NOTIF_OPENED_ACTION", "ME Notification Invite action");
		intent.putExtra("EXTRA_NOTIF_CHOOSER_TEXT", context.getString(R.string.share_using));
		intent.putExtra("EXTRA_ACTION", "invite");
		intent.putExtra("EXTRA_NOTIF_ID", notification.id);

		// Request code is the body hash, so invites with the same referral text share and update
		// one PendingIntent.
		PendingIntent pi = PendingIntent.getService(context, shareBody.hashCode(), intent,
		                                            PendingIntent.FLAG_UPDATE_CURRENT);

		//Add the action
		builder.addAction(R.drawable.ic_action_social_add_group_dark, contentText, pi);

		return pi;
	}
}
