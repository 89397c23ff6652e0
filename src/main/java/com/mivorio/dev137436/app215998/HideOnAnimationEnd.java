/*
 * Animation listener that sets its view to GONE when the animation ends, so the view drops out of
 * layout after it.
 */
package com.mivorio.dev137436.app215998;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view once the animation ends.
 */
public class HideOnAnimationEnd implements Animation.AnimationListener {

    private final View view;

    public HideOnAnimationEnd(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view also gives up its layout space.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
