/*
 * SendVibe() queues the job. When it runs, onRun reads the GCM registration id, builds a
 * FacesInHttpClient with it and sends the vibe for mPerson. Failures are not caught here: an
 * IOException makes the queue run the job again, and any other throwable ends it.
 */
package com.obvelin.facesin.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.obvelin.facesin.App;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.gcm.GcmRegister;

import java.io.IOException;

/**
 * Sends a vibe to a person; it waits in the queue while there is no connection.
 */
public class SendVibeJob extends Job {

    private static final long serialVersionUID = 1630745871625190386L;

    private Person mPerson;

    public static void SendVibe(Person person) {
        App.jobManager.addJob(new SendVibeJob(person));
    }

    public SendVibeJob(Person person) {
        super(new Params(1).setPersistent(true).setRequiresNetwork(true));
        mPerson = person;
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
        // The registration id is read when the job runs, not when it is queued.
        String gcm = GcmRegister.getInstance(App.CONTEXT).getRegId();
        log("Will send vibe to " + mPerson.cn);
        new FacesInHttpClient(gcm).sendVibe(mPerson);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return throwable instanceof IOException;
    }

    private void log(String msg) {
        Log.d("sendVibeJob", msg);
    }

}
