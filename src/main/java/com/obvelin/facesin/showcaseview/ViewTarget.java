/*
 * getPoint asks the view for its position on each call, so a moved view is followed. A view at
 * (100, 200) of size 80 by 40 gives (140, 220), with the halves rounded down by integer division.
 */
package com.obvelin.facesin.showcaseview;

import android.graphics.Point;
import android.view.View;

/**
 * Showcases a view: its centre, in window coordinates, is the showcase point.
 */
public class ViewTarget {

    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    View getView() {
        return mView;
    }

    Point getPoint() {
        View view = getView();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }
}
