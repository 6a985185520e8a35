/*
 * send() queues a persistent job that needs a network; when it runs, FacesInHttpClient sets the
 * follow state of mPerson to mFollow, true to follow and false to unfollow, under the current GCM
 * registration id.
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
 * Follows or unfollows a person on the server.
 */
public class SendFollowJob extends Job {

    private static final long serialVersionUID = -4725301986613287745L;

    /**
     * The whole Person is stored with the job when it is persisted, so Person must be
     * serializable.
     */
    private Person mPerson;
    private boolean mFollow;

    public static void send(Person person, boolean follow) {
        App.jobManager.addJob(new SendFollowJob(person, follow));
    }

    public SendFollowJob(Person person, boolean follow) {
        // Priority 1, kept across app restarts and held until a network is available.
        super(new Params(1).setPersistent(true).setRequiresNetwork(true));
        mPerson = person;
        mFollow = follow;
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
        log("Will set follow: " + mPerson.cn + " = " + mFollow);
        new FacesInHttpClient(gcm).setFollowPerson(mPerson, mFollow);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Retries only on IOException; any other error drops the follow change.
        return throwable instanceof IOException;
    }

    private void log(String msg) {
        Log.d("sendFollowJob", msg);
    }

}
