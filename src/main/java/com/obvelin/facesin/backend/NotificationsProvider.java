package com.obvelin.facesin.backend;

import android.content.Context;

import com.obvelin.facesin.notifications.GenericNotification;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Stores unread notifications locally in a private file.
 */
public class NotificationsProvider {

	private static final String UNREAD_FILE_NAME = "unread-notifs-gn";

	private List<GenericNotification> unreadNotifications;

	/**
	 * The file is read only once, when the single instance is first created.
	 */
	private NotificationsProvider(Context context) {
		mContext = context;
		unreadNotifications = readUnread();
	}

	private Context mContext;

	/**
	 * Any failure (no file, unreadable data, wrong class) gives an empty mutable list. The file
	 * must hold a List written by saveUnread.
	 */
	private List<GenericNotification> readUnread() {
		List<GenericNotification> obj = null;
		ObjectInputStream in = null;
		try {
			FileInputStream fin = mContext.openFileInput(UNREAD_FILE_NAME);
			in = new ObjectInputStream(fin);
			obj = (List<GenericNotification>) in.readObject();
			return obj;
		} catch (Exception e) {
			// No file or error reading it; start with an empty list
			e.printStackTrace();
			obj = new LinkedList<GenericNotification>();
		} finally {
			IOUtils.closeQuietly(in);
		}
		return obj;
	}

	/**
	 * Rewrites the whole file. Errors are swallowed, so the file can fall behind the in-memory
	 * list.
	 */
	private void saveUnread(List<GenericNotification> notifs) {
		ObjectOutputStream oos = null;
		try {
			FileOutputStream fos = mContext.openFileOutput(UNREAD_FILE_NAME,
					Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(notifs);
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(oos);
		}
	}

	private static NotificationsProvider instance;

	/**
	 * Not synchronized. Every call replaces the stored context, and later file I/O uses the most
	 * recent one.
	 */
	public static NotificationsProvider getInstance(Context context) {
		if (null == instance) {
			instance = new NotificationsProvider(context);
		}
		instance.mContext = context;
		System.out.println("Context null? : " + (context == null));
		return instance;
	}

	public List<GenericNotification> getUnread() {
		return unreadNotifications;
	}

	public boolean isUnread(GenericNotification testNotif) {
		for (GenericNotification notif : unreadNotifications) {
			if (notif.id.equals(testNotif.id)) {
				return true;
			}
		}
		return false;
	}

	public void addNotification(GenericNotification notif) {
		// The newest notification goes first and is persisted straight away.
		unreadNotifications.add(0, notif);
		saveUnread(unreadNotifications);
	}

	public void clearUnread() {
		unreadNotifications.clear();
		saveUnread(unreadNotifications);
	}
}
