/*
 * Lets JavaScript choose among a default launcher icon and eight alternates by switching which
 * launcher component is enabled, and also releases the launch screen hold. setIcon only records
 * the choice in the shared pendingIcon field and registers lifecycle callbacks once. The first
 * activity stop that is neither a configuration change nor blocked by holdApply then runs apply
 * and updates the splash theme. getIcon reports the pending choice ahead of the applied one, while
 * appliedIcon reads the real state back from the package manager. All state lives in the
 * companion, so every module instance in the process shares it.
 */
package com.melronor.android.modules

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.melronor.android.LaunchScreenHold
import com.melronor.android.MainActivity
import com.melronor.android.R

class MelroNorAppIconModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun getIcon(promise: Promise) {
    try {
      // Report a deferred switch so the in-app picker doesn't snap back to the old icon
      // before the background apply lands.
      promise.resolve(pendingIcon ?: appliedIcon(reactContext))
    } catch (e: Exception) {
      promise.reject(
        "MELRONOR_APP_ICON_ERROR",
        e.message ?: "Could not read the app icon",
        e
      )
    }
  }

  /**
   * Synchronous read of the icon currently applied on the launcher, used to seed the JS
   * state at launch. Falls back to the default icon on any error.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getLaunchIcon(): String =
    try {
      // Reads the package manager directly and ignores any pending switch, so this reports the
      // icon that is actually applied, not one still waiting to be applied.
      appliedIcon(reactContext)
    } catch (_: Exception) {
      DEFAULT_ICON
    }

  /**
   * Called by JS once its launch logo is on screen. Releases the launch screen hold once,
   * logs how long the hold lasted and posts the reveal to the main thread.
   */
  @ReactMethod
  fun launchLogoReady() {
    LaunchScreenHold.release("js")
  }

  /**
   * Resolves with the requested id as soon as the choice is recorded, not when the launcher
   * changes; the icon only changes at the next qualifying activity stop.
   */
  @ReactMethod
  fun setIcon(iconId: String, promise: Promise) {
    // An unknown id must reject instead of resolving while the launcher keeps its icon.
    if (iconId != DEFAULT_ICON && iconId !in ALIASES) {
      promise.reject("MELRONOR_APP_ICON_UNKNOWN", "Unknown app icon: $iconId")
      return
    }
    try {
      // Never apply immediately: changing component enablement while on screen recreates
      // the activity. The switch is kept pending and applied when an activity stops.
      registerApplyOnStop(reactContext.applicationContext as Application)
      // Choosing the icon already applied clears any pending switch instead of queueing a no-op:
      // with "flow" applied, setIcon("ember") makes pendingIcon "ember", and a later
      // setIcon("flow") sets it back to null so nothing is applied.
      pendingIcon = if (iconId == appliedIcon(reactContext)) null else iconId
      promise.resolve(iconId)
    } catch (e: Exception) {
      promise.reject(
        "MELRONOR_APP_ICON_ERROR",
        e.message ?: "Could not change the app icon",
        e
      )
    }
  }

  /**
   * Hold the deferred apply: while true, a pending icon switch is not applied even when
   * the app goes to the background.
   */
  @ReactMethod
  fun holdApply(hold: Boolean) {
    // Only gates onActivityStopped; setting it back to false does not apply a pending switch on
    // its own, which still waits for the next activity stop.
    applyHeld = hold
  }

  companion object {
    const val NAME = "MelroNorAppIcon"
    const val DEFAULT_ICON = "flow"

    /** iconId -> launcher activity-alias name. */
    val ALIASES = linkedMapOf(
      "aurora" to ".AppIconAurora",
      "prism" to ".AppIconPrism",
      "ember" to ".AppIconEmber",
      "grove" to ".AppIconGrove",
      "graphite" to ".AppIconGraphite",
      "blossom" to ".AppIconBlossom",
      "gilded" to ".AppIconGilded",
      "winter" to ".AppIconWinter"
    )

    private const val MAIN_ACTIVITY = ".MainActivity"
    // Package of MainActivity; the component names above are relative to it.
    private val classPrefix: String = MainActivity::class.java.name.substringBeforeLast('.')

    /**
     * The switch accepted but not yet applied. Non-null means "apply when an activity
     * stops", not while the app is on screen.
     */
    @Volatile private var pendingIcon: String? = null

    /** While true, a pending switch is not applied. */
    @Volatile private var applyHeld: Boolean = false

    /**
     * Switch the launcher icon by enabling the chosen component and parking the others.
     */
    private fun apply(context: Context, iconId: String) {
      val pm = context.packageManager
      // getValue cannot miss for ids accepted by setIcon, since every accepted id is either
      // DEFAULT_ICON or an ALIASES key.
      val target = if (iconId == DEFAULT_ICON) MAIN_ACTIVITY else ALIASES.getValue(iconId)

      // Enable the target first, then park the others, so there is never a moment with
      // no launcher entry at all.
      pm.setComponentEnabledSetting(
        component(context, target),
        if (target == MAIN_ACTIVITY) {
          PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        } else {
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        },
        PackageManager.DONT_KILL_APP
      )

      // Every other component, MainActivity included, is visited; only the target is skipped.
      for (name in listOf(MAIN_ACTIVITY) + ALIASES.values) {
        if (name == target) continue
        pm.setComponentEnabledSetting(
          component(context, name),
          // MainActivity is disabled, never DEFAULT: it is enabled by default, and
          // restoring that would leave a second launcher icon next to the chosen one.
          if (name == MAIN_ACTIVITY) {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
          } else {
            // Aliases go back to their manifest default state, and appliedIcon treats DEFAULT as
            // off for aliases, so a parked alias is never reported as the current icon.
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
          },
          PackageManager.DONT_KILL_APP
        )
      }
    }

    /**
     * Builds the full class name from MainActivity's package: with MainActivity at
     * com.melronor.android.MainActivity, ".AppIconEmber" becomes com.melronor.android.AppIconEmber.
     */
    private fun component(context: Context, className: String) =
      ComponentName(context.packageName, "$classPrefix$className")

    /** The icon whose alias is currently enabled, or the default icon if none is. */
    fun appliedIcon(context: Context): String {
      val pm = context.packageManager
      // Only aliases are queried; when none is explicitly ENABLED, the default id is returned
      // without checking MainActivity at all.
      return ALIASES.entries.firstOrNull {
        isEnabled(pm, component(context, it.value), enabledByDefault = false)
      }?.key ?: DEFAULT_ICON
    }

    /**
     * Any state other than ENABLED or DEFAULT, such as DISABLED, counts as off; the caller decides
     * what DEFAULT means.
     */
    private fun isEnabled(pm: PackageManager, cn: ComponentName, enabledByDefault: Boolean): Boolean =
      when (pm.getComponentEnabledSetting(cn)) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> enabledByDefault
        else -> false
      }

    @Volatile private var callbacksRegistered = false

    /**
     * Registers, once, activity lifecycle callbacks that apply a deferred icon switch when
     * an activity stops (configuration changes excluded).
     */
    private fun registerApplyOnStop(app: Application) {
      // The flag lives in the companion, so callbacks are registered once per process no matter
      // how many module instances call setIcon.
      if (callbacksRegistered) return
      callbacksRegistered = true
      app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStopped(activity: Activity) {
          // While the apply is held, the pending switch stays in place.
          if (activity.isChangingConfigurations || applyHeld) return
          val id = pendingIcon ?: return
          // Cleared before apply, so the switch runs once even if several activities stop, and a
          // failed apply is dropped rather than retried.
          pendingIcon = null
          try {
            apply(app, id)
            // Runs after apply so that appliedIcon, which reads the new component states, selects
            // the matching splash theme.
            syncSplashIcon(activity)
          } catch (_: Exception) {
            // Best-effort.
          }
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
      })
    }

    /**
     * Set the activity's splash screen theme to the one matching the applied icon
     * (Android 13+).
     */
    fun syncSplashIcon(activity: Activity) {
      // Activity.splashScreen exists only from API 33, so older versions keep whatever splash
      // theme they started with.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
      try {
        activity.splashScreen.setSplashScreenTheme(splashThemeFor(appliedIcon(activity)))
      } catch (_: Exception) {
        // Best-effort: a stale splash logo is cosmetic.
      }
    }

    /** Launcher icon -> the splash theme carrying that icon's art. */
    private fun splashThemeFor(iconId: String): Int = when (iconId) {
      "aurora" -> R.style.Theme_App_SplashScreen_Aurora
      "prism" -> R.style.Theme_App_SplashScreen_Prism
      "ember" -> R.style.Theme_App_SplashScreen_Ember
      "grove" -> R.style.Theme_App_SplashScreen_Grove
      "graphite" -> R.style.Theme_App_SplashScreen_Graphite
      "blossom" -> R.style.Theme_App_SplashScreen_Blossom
      "gilded" -> R.style.Theme_App_SplashScreen_Gilded
      "winter" -> R.style.Theme_App_SplashScreen_Winter
      else -> R.style.Theme_App_SplashScreen_Flow
    }
  }
}
