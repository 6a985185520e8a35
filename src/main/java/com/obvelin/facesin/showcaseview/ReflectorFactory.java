/*
 * Chooses a Reflector for an activity by walking the activity's class hierarchy and matching
 * superclass simple names, then builds the matching reflector around that activity.
 */
package com.obvelin.facesin.showcaseview;

import android.app.Activity;

/**
 * A simple factory for choosing the correct {@link com.obvelin.facesin.showcaseview.Reflector} for the given Activity.
 */
class ReflectorFactory {

    public static Reflector getReflectorForActivity(Activity activity) {

        Reflector reflector;

        // searchForActivitySuperClass never returns null, so one of the three cases is always
        // taken; default would give null only for an enum value not listed here.
        switch (searchForActivitySuperClass(activity)) {
            case STANDARD:
                reflector = new ActionBarReflector(activity);
                break;
            case APP_COMPAT:
                reflector = new AppCompatReflector(activity);
                break;
            case ACTIONBAR_SHERLOCK:
                reflector = new SherlockReflector(activity);
                break;
            default:
                reflector = null;
                break;
        }

        return reflector;

    }

    private static Reflector.ActionBarType searchForActivitySuperClass(Activity activity) {

        Class<?> currentLevel = activity.getClass();

        // Walks from the concrete class upward, so the nearest matching ancestor wins; a class
        // that is android.app.Activity itself skips the loop and gives STANDARD.
        while (currentLevel != Activity.class) {

            // Only simple names are compared, so any class named Activity or FragmentActivity
            // below android.app.Activity matches regardless of its package.
            if (currentLevel.getSimpleName().equals("Activity") ||
                    currentLevel.getSimpleName().equals("FragmentActivity")) {
                return Reflector.ActionBarType.ACTIONBAR_SHERLOCK;
            } else if (currentLevel.getSimpleName().equals("ActionBarActivity")) {
                return Reflector.ActionBarType.APP_COMPAT;
            }
            currentLevel = currentLevel.getSuperclass();

        }

        // default
        return Reflector.ActionBarType.STANDARD;
    }


}
