/*
 * Queued as a persistent job that waits for a network; when it runs, it builds a FacesInHttpClient
 * with the current GCM registration id and sends the four stored values.
 */
package com.obvelin.facesin.jobs;

import android.location.Location;
import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.obvelin.facesin.App;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.gcm.GcmRegister;

import java.io.IOException;

/**
 * Sends one background location fix to the server. A Location is not serializable, so only its
 * values are kept: time in seconds, accuracy in whole meters.
 */
public class SendBackgroundLocationJob extends Job {

    private static final long serialVersionUID = -2215874236498760275L;

    private double lat;
    private double lon;
    private long ts;
    private int acc;

    public SendBackgroundLocationJob(Location location) {
        // Params(1) sets the priority; persistence keeps the job across app restarts, so it only
        // holds plain fields.
        super(new Params(1).setPersistent(true).setRequiresNetwork(true));
        lat = location.getLatitude();
        lon = location.getLongitude();
        // Location time is in milliseconds; e.g. 1234567 ms becomes 1234 s.
        ts = location.getTime() / 1000;
        // The cast truncates toward zero: 12.9 m becomes 12.
        acc = (int) location.getAccuracy();
    }

    @Override
    public void onAdded() {
        log("onAdded");
    }

    @Override
    protected void onCancel() {
        log("onCancel");
    }

    @Override
    public void onRun() throws Throwable {
        // Read on the job thread at run time, since registering can block.
        String gcm = GcmRegister.getInstance(App.CONTEXT).getRegId();
        log("onRun");
        new FacesInHttpClient(gcm).sendBackgroundLocation(lat, lon, ts, acc);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Only I/O failures make the job run again; any other throwable drops it.
        return throwable instanceof IOException;
    }

    private void log(String msg) {
        Log.d("sendBgLocationJob", msg);
    }

}
