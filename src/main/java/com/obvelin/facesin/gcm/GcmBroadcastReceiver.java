/*
 * Redirects each received intent to GcmIntentService in this package.
 */
package com.obvelin.facesin.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push (com.google.android.c2dm.intent.RECEIVE) and hands the intent, with its extras,
 * to GcmIntentService, holding a wake lock until the service is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // startWakefulService takes a wake lock, which GcmIntentService releases by passing this
        // same intent to completeWakefulIntent.
        startWakefulService(context, intent.setComponent(comp));
    }
}
