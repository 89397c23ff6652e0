/*
 * Base for banners that are inflated into a host ViewGroup and later slid away. show inflates
 * getLayoutResId only when canShow allows, lets setupView fill the view and adds it to the anchor.
 * If the activity is active, it schedules a 500 ms translate animation 20 seconds later, sliding
 * up for UP and down for DOWN, with HideOnAnimationEnd handling its end. Subclasses supply the
 * three abstract hooks, and onAttach, onDetach and onDismiss are empty by default.
 */
package com.mivorio.dev137436.app215998;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideInBanner {

    Presenter presenter;
    boolean isShowing = false;
    private boolean animating = false;

    /**
     * Adds the banner view to {@code anchorView} and slides it out again after 20 seconds.
     *
     * @return true if shown
     */
    public boolean show(final Activity activity, final ViewGroup anchorView, final Animations.SlideDirection slideDirection) {
        boolean ret = false;
        // A null activity or anchor returns false and adds nothing.
        if (activity != null && anchorView != null) {
            View view = null;
            LayoutInflater inflater = activity.getLayoutInflater();
            final int layoutResId = getLayoutResId();
            // When canShow is false the view stays null, so nothing is added and show returns
            // false.
            if (canShow() && inflater != null) {
                // Inflated without a parent, so the anchor's default layout params apply when it
                // is added.
                view = inflater.inflate(layoutResId, null);
                if (view != null) {
                    // setupView's boolean result is ignored; the view is added either way.
                    setupView(activity, view);
                }
            }
            if (view != null) {
                anchorView.addView(view);
                // The result is true as soon as the view is added, whether or not the slide-out is
                // scheduled.
                ret = true;
                // A null slideDirection throws NullPointerException here, after the view has
                // already been added.
                switch (slideDirection) {
                    case UP:
                        // If the activity is not active, the banner stays in place with no
                        // automatic removal.
                        if (Animations.ActivityUtils.isActive(activity)) {
                            Handler handler = new Handler();
                            // Moves the view upward by its own full height, from Y offset 0 to -1
                            // times its height.
                            Animation slideAnim = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, -1.0f
                            );
                            slideAnim.setDuration(500);
                            slideAnim.setInterpolator(new AccelerateInterpolator(1.0f));
                            slideAnim.setAnimationListener(new HideOnAnimationEnd(view));
                            // The animation only starts when AnimateRunnable runs, 20000 ms after
                            // show returns.
                            handler.postDelayed(new AnimateRunnable(view, slideAnim), 20000);
                        }
                        break;
                    case DOWN:
                        if (Animations.ActivityUtils.isActive(activity)) {
                            Handler handler = new Handler();
                            // Same as the UP case except that the Y offset ends at +1, so the
                            // banner slides down by its own height.
                            Animation slideAnim = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 1.0f
                            );
                            slideAnim.setDuration(500);
                            slideAnim.setInterpolator(new AccelerateInterpolator(1.0f));
                            slideAnim.setAnimationListener(new HideOnAnimationEnd(view));
                            handler.postDelayed(new AnimateRunnable(view, slideAnim), 20000);
                        }
                        break;
                }

            }
        }

        return ret;
    }

    protected abstract boolean canShow();

    protected abstract boolean setupView(Activity activity, View view);

    /**
     * @return layout id
     */
    protected abstract int getLayoutResId();

    protected void onAttach(final Activity activity) {
    }

    protected void onDetach(final Activity activity) {
    }

    protected void onDismiss(final Activity activity) {
    }
}
