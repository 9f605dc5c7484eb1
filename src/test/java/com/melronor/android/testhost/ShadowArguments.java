/*
 * When this shadow is active, Robolectric runs these two bodies in place of React Native's
 * Arguments factories, so each call returns a new, empty Java-only container and needs no native
 * library.
 */
package com.melronor.android.testhost;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Arguments.createMap()/createArray() give the pure-Java JavaOnlyMap/JavaOnlyArray instead of the JNI-backed WritableNative*. */
@Implements(className = "com.facebook.react.bridge.Arguments", isInAndroidSdk = false)
public class ShadowArguments {
  @Implementation protected static WritableMap createMap() { return new JavaOnlyMap(); }
  @Implementation protected static WritableArray createArray() { return new JavaOnlyArray(); }
}
