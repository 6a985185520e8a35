/*
 * send() queues the job on App.jobManager, and the queue later runs onRun on its own thread. onRun
 * looks up the LinkedIn request through SocialRequestFactory, calls sendMessageTo and wraps the
 * outcome in a Result. Any Exception from the lookup, the cast or the call is caught and carried
 * in the Result. So onRun returns normally and the queue sees no failure for those.
 */
package com.obvelin.facesin.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.obvelin.facesin.App;
import com.obvelin.facesin.social.LinkedInRequest;
import com.obvelin.facesin.social.SocialRequestFactory;

/**
 * Sends a LinkedIn message to one person, then posts a Result on App.getBus() from the main
 * thread, where the waiting screen updates itself. It is tried once: a failure is reported, not
 * retried.
 */
public class SendLinkedInMessageJob extends Job {

    private static final long serialVersionUID = -1175236640178315309L;

    private String mSubject;
    private String mBody;
    private String mPersonId;

    /**
     * success is the value sendMessageTo returned, and exception is set only when something threw.
     * So false with a null exception means the request itself answered false.
     */
    public static class Result {
        public boolean success;
        public Exception exception;

        public Result(boolean success, Exception exception) {
            this.success = success;
            this.exception = exception;
        }
    }

    public static void send(String subject, String body, String personId) {
        App.jobManager.addJob(new SendLinkedInMessageJob(subject, body, personId));
    }

    public SendLinkedInMessageJob(String subject, String body, String personId) {
        // Priority 1. The job is persistent, so the queue keeps it across restarts, and it is held
        // back until the network is reachable.
        super(new Params(1).setPersistent(true).setRequiresNetwork(true));
        mSubject = subject;
        mBody = body;
        mPersonId = personId;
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
        log("Will send message to " + mPersonId);
        boolean success = false;
        Exception exception = null;
        try {
            success = ((LinkedInRequest) SocialRequestFactory.get(null, "linkedin")).sendMessageTo(mSubject, mBody, mPersonId);
        } catch (Exception e) {
            exception = e;
        }
        final Result result = new Result(success, exception);
        // The Result is built on the job thread and handed to the handler, so the bus delivers it
        // on that handler's thread rather than on the queue's.
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                App.getBus().post(result);
            }
        });
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    private void log(String msg) {
        Log.d("sendLinkedInMessageJob", msg);
    }

}
