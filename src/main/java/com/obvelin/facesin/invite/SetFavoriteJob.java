/*
 * Queues a background job that sends one person's favorite flag to the server through a
 * FacesInHttpClient built with the GCM registration id. addJob is the entry point, and onRun makes
 * the request. An IOException makes the job run again, while any other throwable ends it.
 */
package com.obvelin.facesin.invite;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.obvelin.facesin.App;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.gcm.GcmRegister;

import java.io.IOException;

public class SetFavoriteJob extends Job {

    private static final String TAG = "SetFavoriteJob";

    /**
     * Persisted jobs are read back under this id, so it ties stored jobs to these fields.
     */
    private static final long serialVersionUID = 5138647052581212388L;

    private Person mPerson;
    private boolean mFavorite;

    public static void addJob(Person person, boolean favorite) {
        App.jobManager.addJob(new SetFavoriteJob(person, favorite));
    }

    public SetFavoriteJob(Person person, boolean favorite) {
        // Priority 1. setPersistent keeps the job, with mPerson and mFavorite, queued across
        // restarts, and the job runs only when the device has network.
        super(new Params(1)
                .setPersistent(true)
                .setRequiresNetwork(true));

        mPerson = person;
        mFavorite = favorite;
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
        String gcmId = GcmRegister.getInstance(App.CONTEXT).getRegId();

        long started = System.currentTimeMillis();

        log("Will set favorite: " + mPerson.cn + ", " + mPerson.sn + " = " + mFavorite);

        FacesInHttpClient client = new FacesInHttpClient(gcmId);
        client.setFavorite(mPerson, mFavorite);

        // Elapsed milliseconds divided by the double 1000., so 1534 ms logs 1.534 seconds.
        log("Set favorite took: " + (System.currentTimeMillis() - started) / 1000. + " seconds");
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Only IOException and its subclasses cause a retry; any other throwable ends the job.
        return (throwable != null && throwable instanceof IOException);
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

}
