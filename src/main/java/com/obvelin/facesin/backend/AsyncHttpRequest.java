/*
 * Fetches a URL with a plain GET on a background thread and hands the body back on the creating
 * thread's Looper. The body arrives either as a string or parsed as a JSON object, depending on
 * which callback was registered.
 */
package com.obvelin.facesin.backend;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class AsyncHttpRequest extends Thread {

	private String mUrl;
	private Handler mHandler;
	private StringResultCallback mStringCallback;
	private JsonResultCallback mJsonCallback;
	
	
	private Exception mException;
	private String mResultString;
	private JSONObject mResultJson;

	public AsyncHttpRequest(String url) {
		mUrl = url;
		mHandler = new Handler();
	}

	/**
	 * Each adder stores its callback and starts the thread, so exactly one of them may be called,
	 * and only once per instance.
	 */
	public void addStringCallback(StringResultCallback callback) {
		mStringCallback = callback;
		start();	
	}

	public void addJsonCallback(JsonResultCallback callback) {
		mJsonCallback = callback;
		start();	
	}


	@Override
	public void run() {

		InputStream is = null;

		try {
			URL url = new URL(mUrl);

			is = url.openConnection().getInputStream();
			mResultString = IOUtils.toString(is);

			// Parse json
			if (mJsonCallback != null) {
				mResultJson = new JSONObject(mResultString);
			}
			
		}
		catch (Exception e) {
			mException = e;
			e.printStackTrace();
		} finally{
			if (is != null){
				try{
					is.close();
				}catch(IOException e){}
			}

			// Posting from finally means the callback fires even on failure, with the exception
			// set and the registered callback's result null.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					postExecute();
				}
			});
		}
	}

	private void postExecute() {
		// The JSON callback takes precedence when set; its result stays null when parsing failed.
		if(mJsonCallback != null){
			mJsonCallback.onResult(mException, mResultJson);
		}
		else if(mStringCallback != null){
			mStringCallback.onResult(mException, mResultString);
		}
	}



	public interface StringResultCallback {
		public void onResult(Exception e, String result);
	}

	public interface JsonResultCallback {
		public void onResult(Exception e, JSONObject result);
	}
}
