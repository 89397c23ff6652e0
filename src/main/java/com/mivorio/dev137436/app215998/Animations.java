package com.mivorio.dev137436.app215998;

import android.app.Activity;

public final class Animations {

    public enum SlideDirection {
        UP,
        DOWN
    }

    public static final class ActivityUtils {

        /**
         * @return true while the activity is not finishing
         */
        public static boolean isActive(Activity activity) {
            return !activity.isFinishing();
        }
    }
}
