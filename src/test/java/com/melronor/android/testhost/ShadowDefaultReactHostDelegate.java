package com.melronor.android.testhost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records instance (JS runtime) failures instead of rethrowing them on the main thread. */
@Implements(className = "com.facebook.react.defaults.DefaultReactHostDelegate", isInAndroidSdk = false)
public class ShadowDefaultReactHostDelegate {
  public static final List<Exception> errors = new CopyOnWriteArrayList<>();
  @Implementation protected void handleInstanceException(Exception e) {
    errors.add(e);
  }
}
