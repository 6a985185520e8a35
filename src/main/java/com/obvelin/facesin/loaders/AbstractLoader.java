/*
 * Base loader that caches its last LoaderResult and hands it back on restart instead of loading
 * again; subclasses supply loadResultInBackground.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class AbstractLoader<Result> extends AsyncTaskLoader<LoaderResult<Result>> {

    private LoaderResult<Result> mResult;

    public AbstractLoader(Context context) {
        super(context);
    }

    @Override
    public LoaderResult<Result> loadInBackground() {
        mResult = loadResultInBackground();
        return mResult;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered even when it holds an exception; only a loader with nothing
        // cached starts a background load.
        if (mResult == null) {
            forceLoad();
        } else {
            deliverResult(mResult);
        }
    }

    protected abstract LoaderResult<Result> loadResultInBackground();

}
