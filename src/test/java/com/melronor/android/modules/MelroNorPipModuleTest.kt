/*
 * Checks MelroNorPipModule and PipController together. Entering picture-in-picture is checked,
 * then a control broadcast is sent to the app's package. It reaches both JS, as a
 * MelroNorPipControl event, and each registered player, through setPausedFromPip. After invalidate
 * the module no longer forwards to JS. PipController is process-wide, so the player registered
 * here and the entered state are shared with other tests.
 */
package com.melronor.android.modules

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MelroNorPipModuleTest {
  @Test fun pipEntersAndItsControlBroadcastReachesJsAndThePlayers() {
    val host = ModulesHost()
    // The sandbox's package manager is made to declare the picture-in-picture feature before the
    // module is asked.
    shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    val pip: MelroNorPipModule = host.module("MelroNorPip")
    val paused = ArrayList<Boolean>()
    // The fake player only records pause requests, so the assertions can see what a pause control
    // did to it.
    val player = object : PipController.Pausable {
      override fun setPausedFromPip(p: Boolean) { paused += p }
      override fun setFitForPip(fit: Boolean) {}
      override fun pauseForClosedPip() {}
    }
    PipController.registerPlayer(player)
    try {
      assertEquals(true, settle { pip.isSupported(it) }.value)
      pip.update(true, true, 1920.0, 1080.0)
      assertEquals(true, settle { pip.enter(it) }.value)
      assertEquals(true, settle { pip.inPipOrEntering(it) }.value)

      val control = Intent(PipController.ACTION_CONTROL).setPackage(host.app.packageName).putExtra(PipController.EXTRA_CONTROL, "pause")
      // The broadcast is limited to the app's package and is delivered only when the main looper
      // is idled.
      host.app.sendBroadcast(control)
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(listOf("RCTDeviceEventEmitter.emit[MelroNorPipControl, {control=pause}]"), host.context.jsCalls)
      assertEquals(listOf(true), paused)

      pip.invalidate()
      host.app.sendBroadcast(control)
      shadowOf(Looper.getMainLooper()).idle()
      // After invalidate the second broadcast adds no JS call, so the count stays at the one event
      // from before.
      assertEquals(1, host.context.jsCalls.size)
    } finally {
      // Called in finally so the shared controller leaves the entered state even if an assertion
      // fails.
      PipController.onResumed()
    }
  }
}
