/*
 * Registers the backdrop blur view with React Native under NAME and forwards the sigma and
 * sourceNativeId props to its setters, which only schedule a redraw.
 */
package com.melronor.android.ui

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * View manager exposing [MelroNorBackdropBlurView] to React Native.
 */
class MelroNorBackdropBlurViewManager : SimpleViewManager<MelroNorBackdropBlurView>() {

  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): MelroNorBackdropBlurView =
      MelroNorBackdropBlurView(context)

  /**
   * When the prop is unset, React Native passes the default 6, which matches the view's initial
   * sigmaDp.
   */
  @ReactProp(name = "sigma", defaultFloat = 6f)
  fun setSigma(view: MelroNorBackdropBlurView, value: Float) {
    view.sigmaDp = value
  }

  /** `nativeID` of the view to blur; see [MelroNorBackdropBlurView.sourceNativeId]. */
  @ReactProp(name = "sourceNativeId")
  fun setSourceNativeId(view: MelroNorBackdropBlurView, value: String?) {
    view.sourceNativeId = value
  }

  companion object {
    const val NAME = "MelroNorBackdropBlur"
  }
}
