/*
 * Checks that MelroNorSystemUiModule's player-immersive switch sets and clears the decor view's
 * system UI flags, and that the bottom navigation inset reads 0 in the sandbox.
 */
package com.melronor.android.modules

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelroNorSystemUiModuleTest {
  @Test fun playerImmersiveHidesAndShowsTheBars() {
    val host = ModulesHost()
    val ui: MelroNorSystemUiModule = host.module("MelroNorSystemUi")
    val decor = host.activity!!.window.decorView
    // These three flags together hide the bars in sticky immersive mode.
    @Suppress("DEPRECATION") val hide = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    assertEquals(true, settle { ui.setPlayerImmersive(true, it) }.value)
    // Masking compares only the hide flags and ignores any other bits that are set.
    @Suppress("DEPRECATION") assertEquals(hide, decor.systemUiVisibility and hide)
    assertEquals(true, settle { ui.setPlayerImmersive(false, it) }.value)
    // Leaving immersive clears all three hide flags but keeps LAYOUT_HIDE_NAVIGATION, so the
    // layout still extends under the navigation bar.
    @Suppress("DEPRECATION") assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, decor.systemUiVisibility and (hide or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION))
    assertEquals(0.0, settle { ui.getBottomNavigationInset(it) }.value)
  }
}
