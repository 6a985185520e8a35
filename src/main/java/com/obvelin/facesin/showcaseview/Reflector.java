/*
 * Declares the action-bar lookups used to showcase action items, plus ActionBarType, the activity
 * kinds that ReflectorFactory tells apart.
 */
package com.obvelin.facesin.showcaseview;

import android.view.View;
import android.view.ViewParent;

interface Reflector {

    enum ActionBarType {
        STANDARD,
        APP_COMPAT,
        ACTIONBAR_SHERLOCK
    }

    void showcaseActionItem(int actionItemId);

    ViewParent getActionBarView();

    View getHomeButton();
}
