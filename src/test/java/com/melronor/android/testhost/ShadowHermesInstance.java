/*
 * Robolectric runs this initHybrid in place of HermesInstance's own, returning an empty HybridData
 * and ignoring the allocation flag.
 */
package com.melronor.android.testhost;

import com.facebook.jni.HybridData;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.react.runtime.hermes.HermesInstance", isInAndroidSdk = false)
public class ShadowHermesInstance {
  @Implementation protected static HybridData initHybrid(boolean allocInOldGenBeforeTTI) { return new HybridData(); }
}
