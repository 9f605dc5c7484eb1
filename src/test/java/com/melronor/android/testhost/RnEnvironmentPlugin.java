package com.melronor.android.testhost;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/** Registered in META-INF/services; Robolectric calls it at the start of every setUpApplicationState. */
public class RnEnvironmentPlugin implements TestEnvironmentLifecyclePlugin {
  @Override public void onSetupApplicationState() {
    RnHostSetup.install();
  }
}
