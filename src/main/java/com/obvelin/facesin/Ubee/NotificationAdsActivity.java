/*
 * Activity that, when created, shows the notification ad layout, reads the launching intent's data
 * and writes an info-level log entry under its class-name tag.
 */
package com.obvelin.facesin.Ubee;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.obvelin.facesin.R;

public class NotificationAdsActivity extends Activity {
    private final static String TAG = "NotificationAdsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_ad);

        getIntent().getData();

        Log.i(TAG, "Entrou aqui");
    }
}
