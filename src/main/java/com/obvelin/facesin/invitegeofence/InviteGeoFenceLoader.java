/*
 * Runs the download on the loader's background thread and wraps either the parsed array or the
 * exception in a LoaderResult, so callers check exception before result. mResult keeps the last
 * result, and onStartLoading delivers it again without another request.
 */
package com.obvelin.facesin.invitegeofence;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.google.gson.Gson;
import com.obvelin.facesin.loaders.LoaderResult;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * Fetches the people to invite: a JSON array of InviteGeoFencePerson at the storage URL that the
 * push gave. The result is kept and redelivered on later starts.
 */
public class InviteGeoFenceLoader extends AsyncTaskLoader<LoaderResult<InviteGeoFencePerson[]>> {

	private final String mStorageUrl;
	private LoaderResult<InviteGeoFencePerson[]> mResult;

	public InviteGeoFenceLoader(Context context, String storageUrl) {
		super(context);
		mStorageUrl = storageUrl;
	}

	@Override
	public LoaderResult<InviteGeoFencePerson[]> loadInBackground() {
		LoaderResult<InviteGeoFencePerson[]> result = new LoaderResult<InviteGeoFencePerson[]>();
		try {
			// Any failure here, network, body or JSON, lands in result.exception instead of being
			// thrown.
			String json = new OkHttpClient().newCall(new Request.Builder().url(mStorageUrl).build()).execute().body().string();
			result.result = new Gson().fromJson(json, InviteGeoFencePerson[].class);
		} catch (Exception e) {
			result.exception = e;
		}
		// Kept so a later start can deliver it again without fetching.
		mResult = result;
		return result;
	}

	@Override
	protected void onStartLoading() {
		if (mResult == null) {
			forceLoad();
		} else {
			deliverResult(mResult);
		}
	}
}
