/*
 * Keeps the Twitter login as one serializable TwitterAuth. It is cached in the static sessionToken
 * and persisted as a file in the app's private file storage. getToken() serves the cache and reads
 * the file only while the cache is empty. saveToken() writes or deletes the file and always
 * updates the cache.
 */
package com.obvelin.facesin.social;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TwitterSession {

	public static class TwitterAuth implements Serializable{
		
		/**
		 * Fixed, so files written earlier still deserialize after compatible changes to the class.
		 */
		private static final long serialVersionUID = 1421553083605078223L;
		public String token;
		public String secret;
		public String name;
		public TwitterAuth(String token, String secret, String name) {
			super();
			this.token = token;
			this.secret = secret;
			this.name = name;
		}
		
	}
	
	private static final String mFileName = "twauth";
	/**
	 * Shared across the whole process; it is public, so direct writes here bypass the file.
	 */
	public static TwitterAuth sessionToken;

	public static TwitterAuth getToken(Context context) {
		if (sessionToken != null) {
			return sessionToken;
		} else {
			ObjectInputStream ois = null;
			try {
				File f = context.getFileStreamPath(mFileName);
				ois = new ObjectInputStream(new FileInputStream(f));
				// Cached only after a successful read.
				sessionToken = (TwitterAuth) ois.readObject();
				return sessionToken;
			} catch (Exception e) {

			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {

					}
				}
			}

		}
		// Any failure, such as a missing, unreadable or wrong-typed file, ends here with null and
		// leaves the cache empty, so the next call tries the file again.
		return null;
	}

	public static void saveToken(Context context, TwitterAuth auth) {
		if (auth == null) {
			// remove it
			context.getFileStreamPath(mFileName).delete();
		} else {
			ObjectOutputStream oos = null;
			try {
				File f = context.getFileStreamPath(mFileName);
				oos = new ObjectOutputStream(new FileOutputStream(f));
				oos.writeObject(auth);
			} catch (Exception e) {

			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {

					}
				}
			}
		}
		// Set even when the write failed, so the login works for this process even if the file was
		// not written.
		sessionToken = auth;
	}

}
