// Stand-in for the native Foursquare OAuth library: no Foursquare app is installed here, so the
// connect intent is the Play Store page of that app, which sends the caller to its web login.
package com.foursquare.android.nativeoauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.foursquare.android.nativeoauth.model.AuthCodeResponse;

public final class FoursquareOAuth {
    private static final String PLAY_STORE_URI = "market://details?id=com.joelapenna.foursquared";

    /**
     * clientId is ignored here, while the real library puts it in the intent for the Foursquare
     * app's login.
     */
    public static Intent getConnectIntent(Context context, String clientId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_URI));
    }

    public static boolean isPlayStoreIntent(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction()) && PLAY_STORE_URI.equals(intent.getDataString());
    }

    public static AuthCodeResponse getAuthCodeFromResult(int resultCode, Intent data) {
        return new AuthCodeResponse(resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("code") : null);
    }
}
