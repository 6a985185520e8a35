/*
 * Looks up both ids by name in the app's own package, where ActionBarSherlock puts its resources;
 * getIdentifier gives 0 for a name the app does not have.
 */
package com.obvelin.facesin.showcaseview;

import android.app.Activity;

/**
 * The action bar of an ActionBarSherlock activity, whose views carry "abs__" ids.
 */
class SherlockReflector extends ActionBarReflector {

    public SherlockReflector(Activity activity) {
        super(activity, activity.getResources().getIdentifier("abs__action_bar", "id", activity.getPackageName()),
                activity.getResources().getIdentifier("abs__home", "id", activity.getPackageName()));
    }
}
