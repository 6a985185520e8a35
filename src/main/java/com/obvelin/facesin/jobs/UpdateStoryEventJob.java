/*
 * Sends a story event's like count, comment count and liked flag to the server as a queued
 * background job. onRun builds an HTTP client with the device's GCM registration id and posts the
 * values captured by the constructor. The queue reruns the job when it fails with an IOException.
 */
package com.obvelin.facesin.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.obvelin.facesin.App;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.gcm.GcmRegister;

import java.io.IOException;

public class UpdateStoryEventJob extends Job {

    /**
     * Needed because the job is persistent, so the queue serializes its fields to keep it across
     * restarts.
     */
    private static final long serialVersionUID = 7013664570939122543L;

    private String eventId;
    private String eventSn;
    private int likes;
    private int comments;
    private boolean liked;

    public UpdateStoryEventJob(String eventId, String eventSn, int likes, int comments, boolean liked) {
        // Priority 1, stored on disk, and held until a network connection is available.
        super(new Params(1).setPersistent(true).setRequiresNetwork(true));
        this.eventId = eventId;
        this.eventSn = eventSn;
        this.likes = likes;
        this.comments = comments;
        this.liked = liked;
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
        String gcm = GcmRegister.getInstance(App.CONTEXT).getRegId();
        long t1 = System.currentTimeMillis();
        log("onRun");
        FacesInHttpClient httpClient = new FacesInHttpClient(gcm, false);
        httpClient.sendStoryEventUpdate(eventId, eventSn, likes, comments, liked);
        // Dividing the elapsed milliseconds by 1000d keeps the fraction, so 1500 ms logs "Took 1.5
        // seconds".
        log("Took " + ((System.currentTimeMillis() - t1) / 1000d) + " seconds");
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Only IOExceptions lead to a rerun; any other throwable does not.
        return throwable != null && throwable instanceof IOException;
    }

    private void log(String msg) {
        Log.d("updteStoryEventJob", msg);
    }

}
