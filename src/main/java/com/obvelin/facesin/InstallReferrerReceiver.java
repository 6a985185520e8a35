/*
 * Saves the "referrer" extra of an install-referrer broadcast in the default shared preferences
 * under INSTALL_REFERRAL. Without extras it stores null. commit writes the value synchronously
 * before onReceive returns.
 */
package com.obvelin.facesin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class InstallReferrerReceiver extends BroadcastReceiver {
    public final static String REFERRAL_SENT = "REFERRAL_SENT";

    public final static String INSTALL_REFERRAL="install-referral";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras=intent.getExtras();
        String referrerString=null;
        if (extras!=null){
            referrerString=extras.getString("referrer");
        }
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(INSTALL_REFERRAL,referrerString).commit();
    }

}
