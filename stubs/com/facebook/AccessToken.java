// Stand-in for the Facebook SDK's AccessToken: the current token is kept in the stand-in's own
// preferences, as the SDK keeps its cache, so it outlives the process.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        // Read from preferences on each call; the SDK holds the current token in memory once
        // loaded.
        String token = prefs().getString("token", null);
        return token == null ? null : new AccessToken(token);
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        prefs().edit().putString("token", accessToken == null ? null : accessToken.token).commit();
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication()
                .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE);
    }
}
