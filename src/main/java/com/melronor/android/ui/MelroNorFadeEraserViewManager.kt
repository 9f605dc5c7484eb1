/*
 * Registers the fade eraser view with React Native under NAME and passes its single float prop,
 * solid, straight to the view.
 */
package com.melronor.android.ui

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * View manager exposing [MelroNorFadeEraserView] to React Native.
 */
class MelroNorFadeEraserViewManager : SimpleViewManager<MelroNorFadeEraserView>() {

  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): MelroNorFadeEraserView =
      MelroNorFadeEraserView(context)

  /**
   * When the prop is unset, React Native passes 0.4, so the view never keeps a stale value.
   */
  @ReactProp(name = "solid", defaultFloat = 0.4f)
  fun setSolid(view: MelroNorFadeEraserView, value: Float) {
    view.solid = value
  }

  companion object {
    const val NAME = "MelroNorFadeEraser"
  }
}
