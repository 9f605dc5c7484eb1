/*
 * A plain ReactActivityDelegate subclass that hands the activity and string straight to the base
 * constructor.
 */
package com.melronor.android;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public final class MainActivity$createReactActivityDelegate$1 extends ReactActivityDelegate {
    public MainActivity$createReactActivityDelegate$1(ReactActivity reactActivity, String str) {
        super(reactActivity, str);
    }
}
