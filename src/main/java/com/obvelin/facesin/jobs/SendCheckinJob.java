/*
 * Queued as a persistent job that waits for a network; on run it passes the stored StoryEvent to
 * FacesInHttpClient under the current GCM registration id, and retries only on IOException.
 */
package com.obvelin.facesin.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.obvelin.facesin.App;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.StoryEvent;
import com.obvelin.facesin.gcm.GcmRegister;

import java.io.IOException;

/**
 * Tells the server about a check-in the user published on a network.
 */
public class SendCheckinJob extends Job {

    private static final long serialVersionUID = -6034176925521862710L;

    /**
     * Stored with the job when it is persisted, so StoryEvent must be serializable.
     */
    private StoryEvent mEvent;

    public SendCheckinJob(StoryEvent event) {
        super(new Params(1).setPersistent(true).setRequiresNetwork(true));
        mEvent = event;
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
        // Logs only the event's network and id.
        log("Will send checkin: " + mEvent.sn + ", " + mEvent.id);
        new FacesInHttpClient(gcm).sendCheckinEvent(mEvent);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return throwable instanceof IOException;
    }

    private void log(String msg) {
        Log.d("sendCheckinJob", msg);
    }

}
