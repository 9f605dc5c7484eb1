/*
 * The JS side of picture-in-picture. It attaches itself to PipController, which sends mode and
 * control events through it, and listens for the PiP window's play/pause button: a control
 * broadcast goes to PipController.onControl and pauses or resumes the registered players. The
 * bridge methods hand JS's player state and entry requests to PipController on the UI thread.
 */
package com.melronor.android.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class MelroNorPipModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  private val controlReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val control = intent.getStringExtra(PipController.EXTRA_CONTROL) ?: return
      PipController.onControl(control)
      PipController.setPlayersPaused(control == "pause")
    }
  }

  init {
    PipController.attach(this)
    ContextCompat.registerReceiver(
      reactContext.applicationContext, controlReceiver, IntentFilter(PipController.ACTION_CONTROL),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
  }

  override fun getName(): String = NAME

  fun emit(event: String, inPip: Boolean, dismissed: Boolean, backgrounded: Boolean) {
    send(event) {
      putBoolean("inPip", inPip)
      putBoolean("dismissed", dismissed)
      putBoolean("backgrounded", backgrounded)
    }
  }

  fun emitControl(control: String) {
    send(PipController.CONTROL_EVENT) { putString("control", control) }
  }

  private fun send(event: String, fill: com.facebook.react.bridge.WritableMap.() -> Unit) {
    runCatching {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(event, Arguments.createMap().apply(fill))
    }
  }

  @ReactMethod
  fun isSupported(promise: Promise) {
    promise.resolve(PipController.isSupported(reactContext))
  }

  /** JS's player state: whether PiP is wanted, whether video plays, and the video size. */
  @ReactMethod
  fun update(active: Boolean, playing: Boolean, width: Double, height: Double) {
    val activity = reactContext.currentActivity ?: return
    activity.runOnUiThread { PipController.update(activity, active, playing, width.toInt(), height.toInt()) }
  }

  @ReactMethod
  fun enter(promise: Promise) {
    val activity = reactContext.currentActivity ?: return promise.resolve(false)
    activity.runOnUiThread { promise.resolve(PipController.enter(activity)) }
  }

  @ReactMethod
  fun inPipOrEntering(promise: Promise) {
    promise.resolve(PipController.inPipOrEntering(reactContext.currentActivity))
  }

  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Double) {}

  override fun invalidate() {
    runCatching { reactContext.applicationContext.unregisterReceiver(controlReceiver) }
    super.invalidate()
  }

  companion object {
    const val NAME = "MelroNorPip"
  }
}
