/*
 * Caches one session token in a static field backed by the private app file fstoken. getToken
 * reads the file only while the cache is null, and saveToken writes the file, or deletes it for
 * null, before updating the cache.
 */
package com.obvelin.facesin.social;

import android.content.Context;

import org.apache.commons.io.FileUtils;

public class FoursquareSession {

	public static String sessionToken;
	
	private static final String mFileName = "fstoken";

	public static String getToken(Context context){
		if(sessionToken != null){
			return sessionToken;
		}
		else{
			try {
				sessionToken = FileUtils.readFileToString( context.getFileStreamPath(mFileName));	
				return sessionToken;
			} catch (Exception e) {
			}
		}
		// Reached only when the read fails, e.g. before any token is saved; the cache stays null,
		// so the next call tries the file again.
		return null;
	}

	public static void saveToken(Context context, String token) {
		if(token == null){
			context.getFileStreamPath(mFileName).delete();
		}
		else{
			try {
				FileUtils.write(context.getFileStreamPath(mFileName), token);	
			} catch (Exception e) {
			}
		}
		// The cache is updated even if the write failed.
		sessionToken = token;
	}

}
