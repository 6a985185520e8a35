/*
 * Reuses ActionBarReflector with appcompat's compile-time action_bar id and the framework home id,
 * so no lookup by name is needed.
 */
package com.obvelin.facesin.showcaseview;

import android.app.Activity;

/**
 * The action bar of an appcompat ActionBarActivity.
 */
class AppCompatReflector extends ActionBarReflector {

    public AppCompatReflector(Activity activity) {
        super(activity, android.support.v7.appcompat.R.id.action_bar, android.R.id.home);
    }
}
