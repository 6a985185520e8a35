/*
 * Holds an activity, an action bar id and a home button id, and resolves both views with
 * findViewById on every call. Results therefore follow the current view tree and are null before
 * the content is set or when no view carries the id. Subclasses reuse it by passing other ids to
 * the package-private constructor.
 */
package com.obvelin.facesin.showcaseview;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

/**
 * Finds the action bar views of an activity by their ids; this one for the framework action bar.
 */
class ActionBarReflector implements Reflector {

    private final Activity mActivity;
    private final int mActionBarId;
    private final int mHomeId;

    public ActionBarReflector(Activity activity) {
        // The framework's action bar id is not a public R constant, so it is looked up by name;
        // getIdentifier returns 0 when no such id exists.
        this(activity, activity.getResources().getIdentifier("action_bar", "id", "android"), android.R.id.home);
    }

    ActionBarReflector(Activity activity, int actionBarId, int homeId) {
        mActivity = activity;
        mActionBarId = actionBarId;
        mHomeId = homeId;
    }

    @Override
    public void showcaseActionItem(int actionItemId) {
        // Action items need no preparation: ActionItemTarget finds them in getActionBarView().
    }

    @Override
    public ViewParent getActionBarView() {
        return (ViewParent) mActivity.findViewById(mActionBarId);
    }

    @Override
    public View getHomeButton() {
        return mActivity.findViewById(mHomeId);
    }
}
