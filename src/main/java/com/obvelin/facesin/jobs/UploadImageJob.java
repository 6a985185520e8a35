/*
 * Uploads a local image file through AmazonClient as a persistent job that needs the network, then
 * deletes the file. The file is removed after a successful upload or when the job is cancelled,
 * and kept while IOException failures lead to reruns.
 */
package com.obvelin.facesin.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.obvelin.facesin.amazon.AmazonClient;

import java.io.File;
import java.io.IOException;

public class UploadImageJob extends Job {

    private static final long serialVersionUID = -3940939256332851221L;

    private String mInputFile;

    public UploadImageJob(String inputFile) {
        // Priority 3, higher than the story event update job's 1.
        super(new Params(3).setPersistent(true).setRequiresNetwork(true));
        mInputFile = inputFile;
    }

    @Override
    public void onAdded() {
        log("onAdded");
    }

    @Override
    protected void onCancel() {
        log("onCancel");
        new File(mInputFile).delete();
    }

    @Override
    public void onRun() throws Throwable {
        log("onRun");
        AmazonClient c = new AmazonClient();
        String url = c.uploadPicture(new File(mInputFile));
        log("upload finished of " + mInputFile);
        log("Url: " + url);
        // Only reached when uploadPicture returns normally, so a failed run leaves the file in
        // place for the next attempt.
        new File(mInputFile).delete();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return throwable instanceof IOException;
    }


    private void log(String msg) {
        Log.d("uploadImageJob", msg);
    }

}
