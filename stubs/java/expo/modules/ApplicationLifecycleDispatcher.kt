/*
 * Stand-in for expo-modules-core's ApplicationLifecycleDispatcher (Expo is served by no registry):
 * hands the Application's create and configuration-change calls to the listeners registered with it.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration
import java.util.concurrent.CopyOnWriteArrayList

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}

object ApplicationLifecycleDispatcher {
  val listeners = CopyOnWriteArrayList<ApplicationLifecycleListener>()

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    listeners.forEach { it.onCreate(application) }
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners.forEach { it.onConfigurationChanged(newConfig) }
  }
}
