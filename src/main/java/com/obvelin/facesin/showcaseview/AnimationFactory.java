package com.obvelin.facesin.showcaseview;

import android.graphics.Point;
import android.view.View;

/**
 * The interface an animation factory must implement.
 */
interface AnimationFactory {

    /**
     * This method should call the {@link com.obvelin.facesin.showcaseview.AnimationFactory.AnimationStartListener}
     * on start of the animation.
     */
    void fadeInView(View showcase, long duration, final AnimationStartListener listener);

    /**
     * This method should call the {@link com.obvelin.facesin.showcaseview.AnimationFactory.AnimationEndListener}
     * at the end of the animation.
     */
    void fadeOutView(View showcase, long duration, final AnimationEndListener listener);

    /**
     * Moves the showcase target to the given point.
     */
    void animateTargetToPoint(ShowcaseView showcase, Point point);

    /**
     * Implementations call this once, when a fade-in animation begins.
     */
    interface AnimationStartListener {

        void onAnimationStart();
    }

    /**
     * Implementations call this once, when a fade-out animation has finished.
     */
    interface AnimationEndListener {

        void onAnimationEnd();
    }


}
