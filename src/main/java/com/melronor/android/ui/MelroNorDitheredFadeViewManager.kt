/*
 * Registers the dithered fade view with React Native under NAME and turns its props into the
 * view's field types. JS number arrays become FloatArrays, the colour arrives as a packed int, and
 * grain and horizontal pass through unchanged. No check is made here that positions and alphas
 * have equal lengths.
 */
package com.melronor.android.ui

import android.graphics.Color

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * View manager exposing [MelroNorDitheredFadeView] to React Native.
 */
class MelroNorDitheredFadeViewManager : SimpleViewManager<MelroNorDitheredFadeView>() {

  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): MelroNorDitheredFadeView =
      MelroNorDitheredFadeView(context)

  /**
   * A null array becomes an empty one, and each element is narrowed from double, so [0, 0.5, 1]
   * becomes 0f, 0.5f and 1f.
   */
  private fun toFloats(value: ReadableArray?): FloatArray {
    if (value == null) return FloatArray(0)
    return FloatArray(value.size()) { value.getDouble(it).toFloat() }
  }

  @ReactProp(name = "positions")
  fun setPositions(view: MelroNorDitheredFadeView, value: ReadableArray?) {
    view.positions = toFloats(value)
  }

  @ReactProp(name = "alphas")
  fun setAlphas(view: MelroNorDitheredFadeView, value: ReadableArray?) {
    view.alphas = toFloats(value)
  }

  /** Packed ARGB int, or `null` for opaque black. */
  @ReactProp(name = "fadeColor", customType = "Color")
  fun setFadeColor(view: MelroNorDitheredFadeView, value: Int?) {
    view.color = value ?: Color.BLACK
  }

  @ReactProp(name = "grain", defaultFloat = 0f)
  fun setGrain(view: MelroNorDitheredFadeView, value: Float) {
    view.grain = value
  }

  /**
   * An unset prop resets the value to false rather than keeping the previous setting.
   */
  @ReactProp(name = "horizontal", defaultBoolean = false)
  fun setHorizontal(view: MelroNorDitheredFadeView, value: Boolean) {
    view.horizontal = value
  }

  companion object {
    const val NAME = "MelroNorDitheredFade"
  }
}
