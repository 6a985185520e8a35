/*
 * send() queues a persistent, network-bound job that holds its own copy of the ids; onRun sends
 * the whole list through FacesInHttpClient under the current GCM registration id. An IOException
 * makes the job run again, while any other failure cancels it.
 */
package com.obvelin.facesin.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.obvelin.facesin.App;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.gcm.GcmRegister;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the user's nearby-awareness blacklist on the server with the given person ids.
 */
public class SendBlackListJob extends Job {

    private static final long serialVersionUID = 2871296544105093478L;

    private ArrayList<String> mIds;

    public static void send(List<String> ids) {
        App.jobManager.addJob(new SendBlackListJob(ids));
    }

    public SendBlackListJob(List<String> ids) {
        super(new Params(1).setPersistent(true).setRequiresNetwork(true));
        // Copied into an ArrayList, which is serializable, so the persisted job depends neither on
        // the caller's list type nor on later changes to it.
        mIds = new ArrayList<String>(ids);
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
        // Read on each run, so a retry after registering again uses the new id.
        String gcm = GcmRegister.getInstance(App.CONTEXT).getRegId();
        log("Will send blacklist: " + mIds);
        new FacesInHttpClient(gcm).sendBlackList(mIds);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return throwable instanceof IOException;
    }

    private void log(String msg) {
        Log.d("sendBlackListJob", msg);
    }

}
