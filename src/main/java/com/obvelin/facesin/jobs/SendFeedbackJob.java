/*
 * send() queues a persistent, network-bound job, which GcmIntentService uses for each dismissed
 * notification; onRun posts the Feedback through FacesInHttpClient under the current GCM
 * registration id.
 */
package com.obvelin.facesin.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.obvelin.facesin.App;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.Feedback;
import com.obvelin.facesin.gcm.GcmRegister;

import java.io.IOException;

/**
 * Reports what the user did with a notification (received, opened, dismissed, answered...).
 */
public class SendFeedbackJob extends Job {

    private static final long serialVersionUID = 8306519413712894520L;

    /**
     * Stored with the job when it is persisted, so Feedback must be serializable.
     */
    private Feedback mFeedback;

    public static void send(Feedback feedback) {
        App.jobManager.addJob(new SendFeedbackJob(feedback));
    }

    public SendFeedbackJob(Feedback feedback) {
        super(new Params(1).setPersistent(true).setRequiresNetwork(true));
        mFeedback = feedback;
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
        log("Will send feedback: " + mFeedback);
        new FacesInHttpClient(gcm).sendFeedback(mFeedback);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Network errors put the job back in the queue; other throwables cancel it, and onCancel
        // logs that.
        return throwable instanceof IOException;
    }

    private void log(String msg) {
        Log.d("sendFeedbackJob", msg);
    }

}
