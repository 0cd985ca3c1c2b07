/*
 * Animation listener that, when an animation ends, makes the given view fully transparent; start
 * and repeat events do nothing.
 */
package com.quasatia.pianoquiz;

import android.view.View;
import android.view.animation.Animation;

public final class HideOnAnimationEndListener
        implements Animation.AnimationListener {

    public HideOnAnimationEndListener(View targetView) {
        super();
        view = targetView;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        if (view != null) {
            // Alpha 0 only stops the view from being drawn; it stays laid out, and a null view is
            // skipped.
            view.setAlpha(0);
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    public View view = null;

}
