package com.melronor.android.testhost;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.SoLoader;

/** Host-side set-up that must run inside the Robolectric sandbox before Application.onCreate. */
public final class RnHostSetup {
  public static void install() {
    SoLoader.setInTestMode();
    com.facebook.soloader.nativeloader.NativeLoader.initIfUninitialized(new com.facebook.soloader.NativeLoaderToSoLoaderDelegate());
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    // DefaultReactHost keeps the first ReactHost in a static field; a new Application per test must not get the old one.
    com.facebook.react.defaults.DefaultReactHost.INSTANCE.invalidate$ReactAndroid();
    // Android's runtime always has a default handler, which the app's crash reporter hands crashes on to
    if (Thread.getDefaultUncaughtExceptionHandler() == null) {
      Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
    }
  }
}
