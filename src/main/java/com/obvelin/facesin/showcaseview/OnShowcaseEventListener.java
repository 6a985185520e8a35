/*
 * ShowcaseView calls these in a fixed order: onShowcaseViewShow after show() has attached the
 * view, then onShowcaseViewHide and onShowcaseViewDidHide around its removal in hide().
 */
package com.obvelin.facesin.showcaseview;

/**
 * Told when a ShowcaseView is shown and hidden.
 */
public interface OnShowcaseEventListener {

    /**
     * Called as the view starts hiding.
     */
    void onShowcaseViewHide(ShowcaseView showcaseView);

    /**
     * Called once the view has been removed.
     */
    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    /**
     * Called at the end of every show() call, even when the view was already attached.
     */
    void onShowcaseViewShow(ShowcaseView showcaseView);
}
