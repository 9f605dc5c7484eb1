/*
 * Robolectric runs this initHybrid in place of the delegate's own, returning an empty HybridData
 * and ignoring the C++ package list it is given.
 */
package com.melronor.android.testhost;

import com.facebook.jni.HybridData;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.react.defaults.DefaultTurboModuleManagerDelegate", isInAndroidSdk = false)
public class ShadowDefaultTurboModuleManagerDelegate {
  @Implementation protected static HybridData initHybrid(List<?> cxxReactPackages) { return new HybridData(); }
}
