/*
 * Keeps one activity's picture-in-picture parameters in step with the app's player state, and
 * coordinates the registered players around PiP transitions. update records whether PiP is wanted,
 * whether video is playing and the video size, then apply rebuilds the params with a clamped
 * aspect ratio and a single play/pause remote action. The entering flag and fitPlayers bracket
 * each transition: both are set before entry and undone by onModeChanged, onResumed or
 * onNotEntered. While in PiP, views beside the visible player are faded out and restored on exit,
 * and mode and control events go to the weakly held module.
 */
package com.melronor.android.modules

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import com.melronor.android.R
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Owns the Android picture-in-picture lifecycle.
 */
object PipController {
  /**
   * Implemented by players; a player that is also a View is the one hideAllButPlayer keeps
   * visible.
   */
  interface Pausable {
    fun setPausedFromPip(paused: Boolean)
    fun setFitForPip(fit: Boolean)

    /**
     * Called when the PiP window is dismissed.
     */
    fun pauseForClosedPip()
  }

  private const val TAG = "MelroNorPip"
  /**
   * Bounds for aspect: ratios outside them are replaced by the nearest bound rather than rejected.
   */
  private val MIN_ASPECT = Rational(100, 239)
  private val MAX_ASPECT = Rational(239, 100)
  const val ACTION_CONTROL = "com.melronor.android.PIP_CONTROL"
  const val EXTRA_CONTROL = "control"
  const val CONTROL_EVENT = "MelroNorPipControl"
  const val MODE_EVENT = "MelroNorPipModeChanged"

  /**
   * Held weakly, so emits are silently dropped once the module is collected.
   */
  private var module: WeakReference<MelroNorPipModule>? = null
  /**
   * Weak-keyed set guarded by locking on itself; callers copy it to a list and run callbacks
   * outside the lock.
   */
  private val players: MutableSet<Pausable> = Collections.newSetFromMap(WeakHashMap())
  /**
   * Each hidden view paired with the alpha it had before being hidden.
   */
  private val hiddenForPip = mutableListOf<Pair<WeakReference<View>, Float>>()

  @Volatile private var active = false
  @Volatile private var playing = false
  @Volatile private var videoWidth = 0
  @Volatile private var videoHeight = 0

  // True between requesting PiP entry and the confirmed mode change.
  @Volatile var entering = false

  // Cleared when the activity resumes.
  @Volatile var exitPending = false

  fun attach(module: MelroNorPipModule) {
    this.module = WeakReference(module)
  }

  /**
   * Needs API 26 and the device feature; every public entry point checks this first.
   */
  fun isSupported(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
  }

  /**
   * Registers a player to receive PiP pause, fit and close callbacks. Players are held weakly.
   */
  fun registerPlayer(player: Pausable) {
    synchronized(players) { players.add(player) }
  }

  /**
   * The stored state is reused by later enter and buildParams calls, not just this apply.
   */
  fun update(activity: Activity, active: Boolean, playing: Boolean, width: Int, height: Int) {
    this.active = active
    this.playing = playing
    this.videoWidth = width
    this.videoHeight = height
    apply(activity)
  }

  fun apply(activity: Activity) {
    if (!isSupported(activity)) return
    try {
      // Null only below API 26, in which case nothing is set.
      val params = buildParams(activity) ?: return
      activity.setPictureInPictureParams(params)
    } catch (error: Throwable) {
      Log.w(TAG, "setPictureInPictureParams failed: ${error.message}")
    }
  }

  /**
   * Players are fitted before the request, and every failure path clears entering and unfits them
   * again.
   */
  fun enter(activity: Activity): Boolean {
    if (!isSupported(activity)) return false
    entering = true
    fitPlayers(true)
    val entered = try {
      val params = buildParams(activity) ?: run {
        entering = false
        fitPlayers(false)
        return false
      }
      activity.enterPictureInPictureMode(params)
    } catch (error: Throwable) {
      Log.w(TAG, "enterPictureInPictureMode failed: ${error.message}")
      false
    }
    // If PiP did not actually engage, undo the pre-arrangement.
    if (!entered) { entering = false; fitPlayers(false) }
    return entered
  }

  /**
   * True during the request window even before the system reports PiP mode.
   */
  fun inPipOrEntering(activity: Activity?): Boolean =
    entering || (activity?.isInPictureInPictureMode ?: false)

  /**
   * For example, active but paused gives false, so leaving does not trigger entry.
   */
  fun shouldEnterOnLeave(): Boolean = active && playing

  fun setPlayersPaused(paused: Boolean) {
    synchronized(players) { players.toList() }.forEach { runCatching { it.setPausedFromPip(paused) } }
  }

  fun onAutoEnter() {
    entering = true
    fitPlayers(true)
  }

  /**
   * Acts only while entering is set, so repeated calls or calls after a mode change do nothing.
   */
  fun onNotEntered() {
    // Entry was expected but never happened; undo the preparation and report it.
    if (entering) {
      entering = false
      fitPlayers(false)
      Log.i(TAG, "left without PiP")
      module?.get()?.emit(MODE_EVENT, false, false, true)
    }
  }

  fun onResumed() {
    exitPending = false
    entering = false
    fitPlayers(false)
  }

  fun onControl(control: String) {
    Log.i(TAG, "control $control")
    module?.get()?.emitControl(control)
  }

  fun onModeChanged(activity: Activity, inPip: Boolean, dismissed: Boolean) {
    Log.i(TAG, "mode inPip=$inPip dismissed=$dismissed")
    entering = false
    fitPlayers(inPip)
    if (inPip) hideAllButPlayer(activity) else restoreHidden()
    // Pause the players when the PiP window was dismissed.
    if (dismissed) synchronized(players) { players.toList() }.forEach { runCatching { it.pauseForClosedPip() } }
    // dismissed is passed as both the second and third emit arguments.
    module?.get()?.emit(MODE_EVENT, inPip, dismissed, dismissed)
  }

  private fun buildParams(activity: Activity): PictureInPictureParams? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
    val b = PictureInPictureParams.Builder().setAspectRatio(aspect(videoWidth, videoHeight))
    if (active) {
      // A single button that pauses while playing and plays while paused.
      val control = if (playing) "pause" else "play"
      val intent = Intent(ACTION_CONTROL).setPackage(activity.packageName)
        .putExtra(EXTRA_CONTROL, control)
      // Request code 2 for pause and 1 for play keeps two distinct PendingIntents;
      // FLAG_UPDATE_CURRENT refreshes the extras of the matching one.
      val pending = PendingIntent.getBroadcast(activity, if (playing) 2 else 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val icon = Icon.createWithResource(activity, if (playing) R.drawable.ic_pip_pause else R.drawable.ic_pip_play)
      b.setActions(listOf(RemoteAction(icon, control, control, pending)))
    } else {
      b.setActions(emptyList())
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On API 31+, auto-entry follows the same active-and-playing rule as shouldEnterOnLeave.
      b.setAutoEnterEnabled(active && playing)
      b.setSeamlessResizeEnabled(true)
    }
    return b.build()
  }

  private fun fitPlayers(fit: Boolean) {
    synchronized(players) { players.toList() }.forEach { runCatching { it.setFitForPip(fit) } }
  }

  /**
   * While in PiP, hides the siblings of the visible player along its ancestor chain up to the
   * content root, remembering their alpha so restoreHidden can put them back.
   */
  private fun hideAllButPlayer(activity: Activity) {
    // Restores any earlier round first, so the list only records the current one.
    restoreHidden()
    // Uses the first player that is a View, attached and shown; the weak set's iteration order is
    // unspecified.
    val player = synchronized(players) { players.toList() }
      .mapNotNull { it as? View }
      .firstOrNull { it.isAttachedToWindow && it.isShown } ?: return
    val root = activity.findViewById<ViewGroup?>(android.R.id.content)
    var child = player
    var parent = player.parent
    // Stops at the content root; if the root is not an ancestor, it walks to the top of the
    // ViewGroup chain.
    while (parent is ViewGroup) {
      for (i in 0 until parent.childCount) {
        val sibling = parent.getChildAt(i)
        // Views that are already transparent are skipped, so restoring never changes them.
        if (sibling !== child && sibling.alpha > 0f) {
          hiddenForPip.add(WeakReference(sibling) to sibling.alpha)
          sibling.alpha = 0f
        }
      }
      if (parent === root) break
      child = parent
      parent = parent.parent
    }
    Log.i(TAG, "hid ${hiddenForPip.size} views beside the player")
  }

  private fun restoreHidden() {
    // Views that have been garbage collected are skipped.
    for ((reference, alpha) in hiddenForPip) reference.get()?.alpha = alpha
    hiddenForPip.clear()
  }

  fun aspect(width: Int, height: Int): Rational {
    // Non-positive sizes give 16:9. For example, 3000x1000 is 3, which is above 2.39, so it
    // becomes 239/100, while 1920x1080 stays 16/9.
    if (width <= 0 || height <= 0) return Rational(16, 9)
    val value = Rational(width, height)
    return when {
      value < MIN_ASPECT -> MIN_ASPECT
      value > MAX_ASPECT -> MAX_ASPECT
      else -> value
    }
  }
}
