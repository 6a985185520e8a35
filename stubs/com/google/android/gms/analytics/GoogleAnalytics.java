// Stand-in for Google Analytics' GoogleAnalytics: makes trackers that keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** One tracker per tracking id, so that it can be asked again what it sent. */
    public synchronized Tracker newTracker(String trackingId) {
        // The library returns a new Tracker on each call, while this stub reuses one per id.
        if (!trackers.containsKey(trackingId)) trackers.put(trackingId, new Tracker(trackingId));
        return trackers.get(trackingId);
    }

    /** Hits are only kept in memory here, never dispatched, dry run or not. */
    public void setDryRun(boolean dryRun) {
    }
}
