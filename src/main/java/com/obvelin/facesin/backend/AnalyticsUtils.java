/*
 * Reports screen views, events and social interactions to Google Analytics through one tracker
 * shared by all three senders. The tracker is built on first use from the tracking id string
 * resource and the application context held in App.
 */
package com.obvelin.facesin.backend;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obvelin.facesin.App;
import com.obvelin.facesin.R;

public class AnalyticsUtils {

	/**
	 * Created once by getTracker and reused afterwards; it is only read or written inside that
	 * synchronized method.
	 */
	private static Tracker tracker;

	public static void sendScreenView(String screenName) {
		Tracker t = getTracker();
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * A null action falls back to the category name. A null value is left out of the event.
	 */
	public static void sendEvent(String categogy, String action, String label, Long value) {
		if (action == null) {
			action = categogy;
		}

		Tracker t = getTracker();
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(categogy).setAction(action).setLabel(label);
		if (value != null) {
			event.setValue(value);
		}
		t.send(event.build());
	}

	public static void sendEventSocial(String sn, String action) {
		Tracker t = getTracker();
		t.send(new HitBuilders.SocialBuilder().setNetwork(sn).setAction(action).build());
	}

	/**
	 * Synchronized so that two threads making the first call cannot each build a tracker; later
	 * calls just return the cached one.
	 */
	synchronized private static Tracker getTracker() {
		GoogleAnalytics ga = GoogleAnalytics.getInstance(App.CONTEXT);

		if (tracker == null) {

			
			String trackingId = App.CONTEXT.getResources().getString(R.string.ga_trackingId);
			
			tracker = ga.newTracker(trackingId);
			tracker.enableExceptionReporting(false);
			tracker.enableAutoActivityTracking(true);
			
			// With dry run off, hits are actually dispatched rather than discarded.
			GoogleAnalytics.getInstance(App.CONTEXT).setDryRun(false);
			
		}

		return tracker;
	}
}
