/*
 * Template for server-backed loaders. Each background load builds a client with the GCM
 * registration id, refuses to load when no login is recorded, and makes sure the current user's
 * person records are present before calling the subclass fetch. If they are missing it runs an
 * update synchronously; if present and the stored last-update time is at least thirty minutes old,
 * or a refresh is forced, it queues an UpdateFacesJob instead. IOExceptions end up in the result's
 * exception field.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obvelin.facesin.App;
import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.api.jsonclasses.ApiError;
import com.obvelin.facesin.exceptions.ApiErrorException;
import com.obvelin.facesin.exceptions.HttpClientException;
import com.obvelin.facesin.gcm.GcmRegister;
import com.obvelin.facesin.jobs.UpdateFacesJob;

import java.io.IOException;

public abstract class FacesInLoader<Result> extends AbstractLoader<Result> {

    private final static long ONE_SECOND = 1000;
    private final static long ONE_MINUTE = 60 * ONE_SECOND;
    private final static long THIRTY_MINUTES = 30 * ONE_MINUTE;

    private boolean mForceRefresh;
    /**
     * Assigned at the start of every loadResultInBackground, so subclasses can use it inside
     * loadInBackgroundAbstract; it is null before the first load.
     */
    protected FacesInHttpClient mHttpClient;

    public FacesInLoader(Context context, boolean forceRefresh) {
        super(context);
        mForceRefresh = forceRefresh;
    }

    @Override
    protected LoaderResult<Result> loadResultInBackground() {
        LoaderResult<Result> result = new LoaderResult<Result>();
        try {
            GcmRegister gcm = GcmRegister.getInstance(getContext());
            String gcmRegId = gcm.getRegId();
            System.out.println("GCM: " + gcmRegId);
            mHttpClient = new FacesInHttpClient(gcmRegId);
            // Defaults to 0 when never stored, so diff then equals the current epoch time and is
            // far past thirty minutes.
            long lastUpdateTs = getLastUpdateTs();
            if (FacesInHttpClient.getNumLogins() == 0) {
                // User not logged in, no results for you
                result.exception = new ApiErrorException(new ApiError(6969));
            } else {
                long diff = System.currentTimeMillis() - lastUpdateTs;
                if (FacesInHttpClient.getMeFacesPerson() == null || FacesInHttpClient.getMePerson() == null) {
                    try {
                        // A non-null update result records the current time; an
                        // HttpClientException is only logged and the check below decides.
                        String updateResult = mHttpClient.update(null);
                        if (updateResult != null) {
                            updateLastUpdateTs(System.currentTimeMillis());
                        }
                    } catch (HttpClientException ex) {
                        ex.printStackTrace();
                    }
                    if (FacesInHttpClient.getMePerson() == null || FacesInHttpClient.getMeFacesPerson() == null) {
                        // Caught below and stored as the result's exception, so the subclass fetch
                        // never runs without both records.
                        throw new IOException();
                    }
                } else if (diff >= THIRTY_MINUTES || mForceRefresh) {
                    App.jobManager.addJob(new UpdateFacesJob());
                }
                mHttpClient.sendMeBroadcast();
                result.result = loadInBackgroundAbstract();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.exception = e;
        }
        return result;
    }

    private long getLastUpdateTs() {
        return PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).getLong(FACESIN_LAST_UPDATE, 0);
    }

    private static final String FACESIN_LAST_UPDATE = "facesin_last_update";

    public static void updateLastUpdateTs(long ts) {
        PreferenceManager.getDefaultSharedPreferences(App.CONTEXT).edit().putLong(FACESIN_LAST_UPDATE, ts).commit();
    }

    protected abstract Result loadInBackgroundAbstract() throws IOException;

}
