// Stand-in for Crashlytics: the kit given to Fabric.with; its core writes logs and caught
// exceptions to the Android log instead of sending reports.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public final Core core = new Core();

    /** The kit set up by Fabric.with, or null before. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static class Core {
        public void log(String msg) {
            Log.i("Crashlytics", msg);
        }

        public void logException(Throwable throwable) {
            Log.w("Crashlytics", "logException", throwable);
        }
    }
}
