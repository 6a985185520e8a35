// Stand-in for the Facebook SDK's LoginManager: logging in asks
// https://graph.facebook.com/oauth/access_token?client_id=<app id>&scope=<permissions> off the
// main thread, sets the current AccessToken and reports to the registered callback on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.net.URL;
import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The last callback registered gets the results. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callbackManager is ignored here. The SDK registers the callback with it and delivers
        // results through its onActivityResult, which this stub never needs.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity.getApplicationContext(), permissions);
    }

    /**
     * This behaves the same as the read call in this stub, whereas the SDK throws when read
     * permissions are passed to the publish call, or the other way round.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity.getApplicationContext(), permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(final Context context, final Collection<String> permissions) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle meta = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    String url = Uri.parse("https://graph.facebook.com/oauth/access_token").buildUpon()
                            .appendQueryParameter("client_id", meta.getString("com.facebook.sdk.ApplicationId"))
                            .appendQueryParameter("scope", TextUtils.join(",", permissions)).build().toString();
                    final AccessToken token = new AccessToken(
                            new JSONObject(IOUtils.toString(new URL(url), "UTF-8")).getString("access_token"));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            AccessToken.setCurrentAccessToken(token);
                            callback.onSuccess(new LoginResult(token));
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new FacebookException(e.toString()));
                        }
                    });
                }
            }
        }).start();
    }
}
