/*
 * Checks MelroNorAppIconModule's launcher-icon switch. A chosen icon is only applied to the
 * launcher components when some activity stops, and holdApply can defer even that. The tests read
 * back component enabled states from the package manager, and check that launchLogoReady releases
 * the launch-screen hold once the main looper runs.
 */
package com.melronor.android.modules

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.melronor.android.LaunchScreenHold
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MelroNorAppIconModuleTest {
  private val host = ModulesHost(withActivity = false)
  private val icons: MelroNorAppIconModule = host.module("MelroNorAppIcon")
  /**
   * Reads the enabled setting of the component named after the app's package plus the given
   * suffix.
   */
  private fun state(name: String) = host.app.packageManager.getComponentEnabledSetting(ComponentName(host.app, "com.melronor.android.$name"))
  private fun stopAnActivity() { Robolectric.buildActivity(Activity::class.java).setup().stop() }

  @Test fun iconSwitchIsAppliedAtTheNextActivityStop() {
    // An unknown icon name rejects with an error code and changes nothing, so ember is the first
    // accepted choice.
    assertEquals("MELRONOR_APP_ICON_UNKNOWN", settle { icons.setIcon("neon", it) }.code)
    assertEquals("ember", settle { icons.setIcon("ember", it) }.value)
    assertEquals("ember", settle { icons.getIcon(it) }.value)
    // While the hold is on, an activity stop does not apply the choice, so the launch icon stays
    // flow.
    icons.holdApply(true)
    stopAnActivity()
    assertEquals("flow", icons.getLaunchIcon())
    icons.holdApply(false)
    stopAnActivity()
    assertEquals("ember", icons.getLaunchIcon())
    // Applying ember enables its alias and disables the MainActivity component.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("AppIconEmber"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("MainActivity"))

    settle { icons.setIcon("flow", it) }
    stopAnActivity()
    assertEquals("flow", icons.getLaunchIcon())
    // Going back to flow resets both components to DEFAULT rather than setting them explicitly.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("MainActivity"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("AppIconEmber"))
  }

  @Test fun launchLogoReadyReleasesTheLaunchHold() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    LaunchScreenHold.install(activity)
    // The release is posted to the main looper, so the looper must be idled before the pre-draw
    // check shows that drawing is no longer cancelled.
    icons.launchLogoReady()
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(activity.findViewById<View>(android.R.id.content)!!.viewTreeObserver.dispatchOnPreDraw())
  }
}
