/*
 * Passes null to ViewTarget and overrides getView instead, so ViewTarget.getPoint uses whatever
 * view this lookup returns. The lookup runs on each call, so the item can be found once the menu
 * has been inflated and laid out.
 */
package com.obvelin.facesin.showcaseview;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

/**
 * Showcases an action bar item, found by its menu item id when the showcase is drawn.
 */
public class ActionItemTarget extends ViewTarget {

    private final Activity mActivity;
    private final int mItemId;

    public ActionItemTarget(Activity activity, int itemId) {
        super(null);
        mActivity = activity;
        mItemId = itemId;
    }

    @Override
    View getView() {
        // A toolbar set as the action bar is not the window's action bar view, so the item is
        // then looked up in the whole window.
        ViewParent actionBar = ReflectorFactory.getReflectorForActivity(mActivity).getActionBarView();
        return actionBar instanceof View ? ((View) actionBar).findViewById(mItemId) : mActivity.findViewById(mItemId);
    }
}
