/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is inflated. If the attribute is absent, the duration falls back to 300. It
 * also carries a listener that hides the panel when an animation ends, and a SavedState type that
 * moves one int through a Parcel.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

		/*
		 * Read in any extra Attributes
		 */
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);
        // Get the duration
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // TypedArrays are pooled, so this one is recycled as soon as the duration has been read.
        a.recycle();

        // Load our animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public final void onAnimationEnd(Animation animation) {
            // GONE, rather than INVISIBLE, makes the panel stop taking up layout space once the
            // animation finishes.
            SlidingPanel.this.setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }

    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Fields are read in the same order writeToParcel writes them: superclass state first,
            // then savedValue.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
        }

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
