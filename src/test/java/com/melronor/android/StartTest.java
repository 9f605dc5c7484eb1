/*
 * Drives MainApplication and MainActivity under Robolectric and checks their wiring. The first
 * test creates a second application and checks font registration, the Glide memory cache size, the
 * crash handler and the forwarding of lifecycle calls. The second test checks the launch-screen
 * hold, then the activity's forwarding of results, keys and picture-in-picture changes to
 * JS-facing modules. Both tests touch process-wide singletons: the lifecycle dispatcher,
 * NativeCrashReporter, LaunchScreenHold and the static error list. Each one therefore resets or
 * restores the state it depends on.
 */
package com.melronor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.facebook.react.common.assets.ReactFontManager;
import com.melronor.android.modules.ApkInstallerPackage;
import com.melronor.android.modules.NativeCrashReporter;
import com.melronor.android.testhost.RecordingReactContext;
import com.melronor.android.testhost.ShadowDefaultReactHostDelegate;
import expo.modules.ApplicationLifecycleDispatcher;
import expo.modules.ApplicationLifecycleListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void onCreateRunsEachStep() throws Exception {
    List<Object> created = new ArrayList<>();
    // The listener appends to the list in call order, so the final assertion checks that onCreate
    // and the configuration change each reached it once, in that order.
    ApplicationLifecycleListener listener = new ApplicationLifecycleListener() {
      @Override public void onCreate(Application application) { created.add(application); }
      @Override public void onConfigurationChanged(Configuration config) { created.add(config); }
    };
    // The dispatcher's listener list outlives this test, so the listener is removed in the finally
    // block even if an assertion fails.
    ApplicationLifecycleDispatcher.INSTANCE.getListeners().add(listener);
    try {
      // the crash reporter installs once a process: make this onCreate the first
      Field installed = NativeCrashReporter.class.getDeclaredField("installed");
      installed.setAccessible(true);
      ((AtomicBoolean) installed.get(NativeCrashReporter.INSTANCE)).set(false);
      // a second MainApplication, created as Android creates one, so the test sees its onCreate
      MainApplication app = new MainApplication();
      // attachBaseContext is protected on ContextWrapper. Calling it by reflection gives the new
      // application the sandbox's base context, so getSystemService and getResources work as they
      // would after Android created it.
      Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
      attach.setAccessible(true);
      attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
      app.onCreate();

      assertTrue(ReactFontManager.getInstance().getCustomFontFamilies().contains("Figtree"));
      ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
      Field cache = Glide.class.getDeclaredField("memoryCache");
      cache.setAccessible(true);
      // The expected size is the memory class in MB times 0.16, in bytes. For example, a memory
      // class of 100 gives 100 × 1048576 × 0.16 = 16777216. The double is truncated to long before
      // it is compared.
      assertEquals((long) (am.getMemoryClass() * 1024L * 1024L * 0.16),
          ((MemoryCache) cache.get(Glide.get(app))).getMaxSize());
      // A prefix match on the class name also accepts nested or anonymous classes inside
      // NativeCrashReporter.
      assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(NativeCrashReporter.class.getName()));
      // The copy is the same object later compared in the listener's list, and List.of compares
      // its elements with equals.
      Configuration config = new Configuration(app.getResources().getConfiguration());
      app.onConfigurationChanged(config);
      assertEquals(List.of(app, config), created);
    } finally {
      ApplicationLifecycleDispatcher.INSTANCE.getListeners().remove(listener);
    }
  }

  @Test public void activityHoldsLaunchScreenAndHandsOnResultsKeysAndPip() throws Exception {
    // LaunchScreenHold is a singleton, so its released flag is cleared to make the hold apply
    // again even if an earlier test released it.
    Field released = LaunchScreenHold.class.getDeclaredField("released");
    released.setAccessible(true);
    released.setBoolean(LaunchScreenHold.INSTANCE, false);
    // created only: resuming runs the main looper's due tasks, and the sandbox's clock may be past the cap
    ShadowDefaultReactHostDelegate.errors.clear();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    MainActivity activity = controller.get();
    View content = activity.findViewById(android.R.id.content);
    // dispatchOnPreDraw returns true when a pre-draw listener cancels the draw, which is how the
    // hold keeps the launch screen up.
    assertTrue("held: the draw is cancelled", content.getViewTreeObserver().dispatchOnPreDraw());
    ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    assertFalse("released after 1.5 s", content.getViewTreeObserver().dispatchOnPreDraw());

    // Modules are built with a recording context, so events that the activity forwards to them
    // show up in js.jsCalls.
    RecordingReactContext js = new RecordingReactContext(activity.getApplication());
    new ApkInstallerPackage().getModule("ApkInstaller", js);
    // With this request code the activity hands the result on, and it arrives in JS as an
    // install-result event. The integer extra 1 appears as 1.0 in the recorded map.
    activity.onActivityResult(4821, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_INSTALL_RESULT, 1));
    assertEquals(List.of("RCTDeviceEventEmitter.emit[MelroNorUpdateInstallResult, {code=1.0, success=true}]"), js.jsCalls);

    // unhandled search key swallowed on API 31+; PiP entry reported to JS through the Pip module
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
    // The install event is cleared so that only the picture-in-picture event is compared next.
    js.jsCalls.clear();
    new ApkInstallerPackage().getModule("MelroNorPip", js);
    activity.onPictureInPictureModeChanged(true, new Configuration());
    assertEquals(List.of("RCTDeviceEventEmitter.emit[MelroNorPipModeChanged, {inPip=true, dismissed=false, backgrounded=false}]"), js.jsCalls);

    // the React host's start (which fails without the JS runtime) ends before the next test's Application
    for (int i = 0; i < 100 && ShadowDefaultReactHostDelegate.errors.isEmpty(); i++) Thread.sleep(20);
    controller.destroy();
  }
}
