/*
 * onRun calls FacesInHttpClient.update with the network in mSn, where null (the no-argument
 * constructor's case) means every logged-in network. When the call returns a non-null result, the
 * current time is stored through FacesInLoader.updateLastUpdateTs. Only then, and only for a named
 * network, is an UpdateFacesEvent posted on the default EventBus through App.getHandler(). An
 * IOException makes the queue retry the whole run, and other throwables drop the job.
 */
package com.obvelin.facesin.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.obvelin.facesin.App;
import com.obvelin.facesin.BusEvents.UpdateFacesEvent;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.gcm.GcmRegister;
import com.obvelin.facesin.loaders.FacesInLoader;

import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * Refreshes the user's own faces on the server: all logged-in networks, or only the one just
 * logged in. After a login the faces screen is told, on the main thread, to load again.
 */
public class UpdateFacesJob extends Job {

    private static final long serialVersionUID = 3364958237461820187L;

    private String mSn;

    public UpdateFacesJob() {
        this(null);
    }

    public UpdateFacesJob(String sn) {
        super(new Params(1).setPersistent(true).setRequiresNetwork(true));
        mSn = sn;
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
        log("Will update " + mSn);
        String result = new FacesInHttpClient(gcm).update(mSn);
        // A null result leaves the last-update time as it was and posts nothing.
        if (result != null) {
            FacesInLoader.updateLastUpdateTs(System.currentTimeMillis());
            // Only an update after a login posts. The faces screen then reloads with a forced
            // refresh, whose own queued update (no network given) must not post again, or an
            // empty list would reload for ever.
            if (mSn != null) {
                App.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new UpdateFacesEvent());
                    }
                });
            }
        }
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return throwable instanceof IOException;
    }

    private void log(String msg) {
        Log.d("updateFacesJob", msg);
    }

}
