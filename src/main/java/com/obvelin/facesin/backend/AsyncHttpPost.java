/*
 * Sends a JSON body to a URL by HTTP POST, either on a background thread that reports success to a
 * callback or synchronously through the static postJson. The threaded form serializes an object
 * with Gson, writes it and reads the whole response. It then posts the outcome through a Handler,
 * so the callback runs on the thread that built the object. postJson takes an already serialized
 * string and returns the response text.
 */
package com.obvelin.facesin.backend;

import android.os.Handler;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class AsyncHttpPost extends Thread {

	private String mUrl;
	private Object mObjectBody;
	private Handler mHandler;
	private FutureCallback<Boolean> mCallback;
	private boolean mResult;
	private Exception mException;

	public AsyncHttpPost(String url, Object objectBody, FutureCallback<Boolean> callback) {
		mUrl = url;
		mObjectBody = objectBody;
		mCallback = callback;

		// The Handler binds to the constructing thread's Looper, so the constructor must run on a
		// thread that has one, such as the main thread. The request starts as soon as construction
		// ends.
		mHandler = new Handler();
		start();
	}

	@Override
	public void run() {

		mResult = false;

		InputStream is = null;
		HttpURLConnection urlConnection = null;

		try {

			String jsonBody = new Gson().toJson(mObjectBody);
			URL url = new URL(mUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-type", "application/json");
			
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			IOUtils.write(jsonBody, out);
			IOUtils.closeQuietly(out);

			is = new BufferedInputStream(urlConnection.getInputStream());

			byte[] result = IOUtils.toByteArray(is);
			System.out.println("Result: " + new String(result));
			// Only a 200 counts as success. An error status usually makes getInputStream throw
			// first, which sends control to the catch with mResult still false.
			mResult = (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK);

		}
		catch (Exception e) {
			mException = e;
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				IOUtils.closeQuietly(is);
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// Posted after cleanup in every case, so the callback gets either the exception with false
		// or a null exception with the success flag.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onCompleted(mException, mResult);
				}
			}
		});
	}

	public static String postJson(String urlString, String jsonBody) throws Exception {

		InputStream is = null;
		HttpURLConnection urlConnection = null;
		Exception exception = null;
		String result = null;

		try {

			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-type", "application/json");
			
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			IOUtils.write(jsonBody, out);
			IOUtils.closeQuietly(out);

			is = new BufferedInputStream(urlConnection.getInputStream());
			result = IOUtils.toString(is);
			System.out.println("Result: " + new String(result));
			
		}
		catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				IOUtils.closeQuietly(is);
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// The exception is kept and rethrown only after the finally block has closed the stream
		// and the connection.
		if (exception != null)
			throw exception;

		return result;
	}

}
