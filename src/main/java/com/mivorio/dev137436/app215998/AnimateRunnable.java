/*
 * Keeps one view and one animation; each call to run starts that animation on that view, so any
 * code that takes a Runnable can trigger it later.
 */
package com.mivorio.dev137436.app215998;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the animation on the view when run.
 */
public class AnimateRunnable implements Runnable {

    private final View view;
    private final Animation animation;

    public AnimateRunnable(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
