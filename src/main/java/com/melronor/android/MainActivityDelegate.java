/*
 * A plain ReactActivityDelegate subclass that hands the activity and main component name straight
 * to the base constructor.
 */
package com.melronor.android;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public final class MainActivityDelegate extends ReactActivityDelegate {
    public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
        super(activity, mainComponentName);
    }
}
