/*
 * Caches the GCM registration id in default shared preferences together with the version code it
 * was obtained under. getRegId returns the cached id unless it is empty or the installed version
 * code differs; then it registers again with the sender id from resources and stores both values.
 * getInstance keeps one instance bound to the application context, and getRegId is synchronized,
 * so callers such as the send jobs never register at the same time.
 */
package com.obvelin.facesin.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obvelin.facesin.R;

import java.io.IOException;

/**
 * Keeps this device's GCM registration id, stored with the app version code it was obtained
 * under. A missing id, or one from another version, is registered anew.
 */
public class GcmRegister {

    private static final String PROPERTY_REG_ID = "gcm-registration-id";
    private static final String PROPERTY_APP_VERSION = "gcm-app-version";

    private static GcmRegister sInstance;

    private Context mContext;

    public static synchronized GcmRegister getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the singleton does not hold an activity alive.
            sInstance = new GcmRegister(context.getApplicationContext());
        }
        return sInstance;
    }

    private GcmRegister(Context context) {
        mContext = context;
    }

    /**
     * Registering blocks, so this must not run on the main thread. When it fails, the stored id
     * (or "") is returned and registering is tried again on the next call.
     */
    public synchronized String getRegId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String regId = sp.getString(PROPERTY_REG_ID, "");
        int appVersion = getAppVersion(mContext);
        // Integer.MIN_VALUE as default means a missing version never matches a real version code,
        // so the first run always registers.
        if (regId.isEmpty() || sp.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != appVersion) {
            try {
                regId = GoogleCloudMessaging.getInstance(mContext).register(mContext.getString(R.string.gcm_sender_id));
                // commit() writes synchronously, and id and version are saved together, so the
                // stored pair always belongs together.
                sp.edit().putString(PROPERTY_REG_ID, regId).putInt(PROPERTY_APP_VERSION, appVersion).commit();
            } catch (IOException e) {
                // Nothing is saved on failure, so the same condition holds on the next call and
                // registration is tried again.
                e.printStackTrace();
            }
        }
        return regId;
    }

    public static String getAppVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getAppVersion(Context context) {
        return getPackageInfo(context).versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new RuntimeException(e);
        }
    }
}
