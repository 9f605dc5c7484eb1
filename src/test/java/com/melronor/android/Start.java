/*
 * Runs the program's start under Robolectric and prints a report of it. It first lists every React
 * package MainApplication handed to its host, with module and component names. It then launches
 * MainActivity to resumed and lets the main looper run. It reports whether the React host's start
 * recorded an error, and draws the window's decor view into a PNG. The static
 * ShadowDefaultReactHostDelegate.errors list is the only channel for the start's outcome, so it is
 * cleared before the launch.
 */
package com.melronor.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;
import com.melronor.android.testhost.RecordingReactContext;
import com.melronor.android.testhost.ShadowDefaultReactHostDelegate;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start under Robolectric, the Android host (README: "Start"): Android creates
 * MainApplication from the manifest, then MainActivity is launched to resumed. Prints what came up
 * and writes a screenshot of the activity's window to target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    System.out.println("Application: " + app.getClass().getName() + " created");
    // A recording context lets packages build modules and view managers without a running React
    // instance.
    RecordingReactContext context = new RecordingReactContext(app);
    for (ReactPackage p : hostPackages(app)) {
      List<String> modules = new ArrayList<>();
      // A BaseReactPackage lists its modules through module infos without building them, so only
      // other packages have their native modules created just to read their names.
      if (p instanceof BaseReactPackage) {
        modules.addAll(((BaseReactPackage) p).getReactModuleInfoProvider().getReactModuleInfos().keySet());
      } else {
        for (NativeModule m : p.createNativeModules(context)) modules.add(m.getName());
      }
      List<String> components = new ArrayList<>();
      for (ViewManager<?, ?> v : p.createViewManagers(context)) components.add(v.getName());
      System.out.println("Package " + p.getClass().getSimpleName() + ": modules " + modules + ", components " + components);
    }

    // The error list is static and may hold entries from earlier runs, so it is emptied before the
    // activity is launched.
    ShadowDefaultReactHostDelegate.errors.clear();
    // setup() drives the activity through create, start and resume in one call.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The paused main looper only runs delayed tasks when its clock is advanced, so 1.6 s of
    // posted work runs before the lifecycle state is read.
    ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
    System.out.println("Activity: " + activity.getClass().getSimpleName() + " " + activity.getLifecycle().getCurrentState());
    // Only the first recorded error is printed; an empty list is taken as a started runtime.
    System.out.println("JS runtime: " + (ShadowDefaultReactHostDelegate.errors.isEmpty()
        ? "started" : "did not start (" + ShadowDefaultReactHostDelegate.errors.get(0) + ")"));

    View decor = activity.getWindow().getDecorView();
    // The decor view is measured and laid out at exactly 1080×1920, so it fills the bitmap of the
    // same size that it is drawn into.
    decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 1080, 1920);
    Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(shot));
    // The path is relative to the working directory, and FileOutputStream throws
    // FileNotFoundException if the target directory is missing.
    File out = new File("target/start-screenshot.png");
    try (FileOutputStream os = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, os); }
    System.out.println("Screenshot: " + out.getAbsolutePath());
  }

  /** The packages MainApplication handed to its React host. */
  @SuppressWarnings("unchecked")
  static List<ReactPackage> hostPackages(MainApplication app) throws ReflectiveOperationException {
    // getDeclaredField finds only fields declared on the host's own runtime class, not on its
    // superclasses, so this lookup depends on that exact class.
    Object host = app.getReactHost();
    java.lang.reflect.Field delegate = host.getClass().getDeclaredField("reactHostDelegate");
    delegate.setAccessible(true);
    Object d = delegate.get(host);
    // The delegate's public getReactPackages is found by reflection, and the cast to a package
    // list is unchecked.
    return (List<ReactPackage>) d.getClass().getMethod("getReactPackages").invoke(d);
  }
}
