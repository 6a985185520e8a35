package com.obvelin.facesin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.obvelin.facesin.jobs.UpdateFacesJob;
import com.path.android.jobqueue.JobManager;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The application: holds the process-wide context, job queue, event bus and main-thread handler.
 */
public class App extends Application {

    public static Context CONTEXT;

    public static JobManager jobManager;

    private static Bus sBus;

    private static Handler sHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        CONTEXT = getApplicationContext();
        sHandler = new Handler(Looper.getMainLooper());
        sBus = new Bus(ThreadEnforcer.ANY);
        jobManager = new JobManager(this);
    }

    /**
     * The default shared preferences, where the screens and the API client keep their settings.
     */
    public static SharedPreferences getSp() {
        return PreferenceManager.getDefaultSharedPreferences(CONTEXT);
    }

    public static Bus getBus() {
        return sBus;
    }

    public static Handler getHandler() {
        return sHandler;
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(CONTEXT);
    }

    /**
     * Queues a refresh of the user's faces on the server (after boot: it also hands the server
     * this device's GCM id). The queue keeps it until a network is up.
     */
    public static void scheduleUpdates() {
        jobManager.addJob(new UpdateFacesJob());
    }
}
