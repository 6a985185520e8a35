// Stand-in for the Facebook SDK's AppInviteDialog: no Facebook app is here to show it, so it
// cannot be shown and show() does nothing.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
    }
}
