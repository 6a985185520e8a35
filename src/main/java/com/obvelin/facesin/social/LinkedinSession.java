/*
 * Keeps the LinkedIn token in a public static field backed by the app-private file litoken_new,
 * shared by every reader in the process.
 */
package com.obvelin.facesin.social;

import android.content.Context;

import org.apache.commons.io.FileUtils;

public class LinkedinSession {

	// This to make sure it is always in memory, and we can just access it directly
	public static String sessionToken;

	private static final String mFileName = "litoken_new";

	public static String getToken(Context context) {
		if (sessionToken != null) {
			return sessionToken;
		} else {
			try {
				// A failed read keeps sessionToken null and returns null, so each later call
				// retries the file.
				sessionToken = FileUtils.readFileToString(context.getFileStreamPath(mFileName));
				return sessionToken;
			} catch (Exception ex) {
			}
			return null;
		}
	}

	public static void saveToken(Context context, String token) {
		if (token == null) {
			// Null removes the file; write errors are swallowed, and the field is set to the new
			// value regardless.
			context.getFileStreamPath(mFileName).delete();
		} else {
			try {
				FileUtils.write(context.getFileStreamPath(mFileName), token);
			} catch (Exception ex) {
			}
		}
		sessionToken = token;
	}
	
}
