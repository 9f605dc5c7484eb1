/*
 * Registers the app's visual components with React Native: the backdrop blur, fade eraser and
 * dithered fade view managers, plus the seek preview's module and view manager.
 */
package com.melronor.android.ui

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.melronor.android.player.preview.MelroNorSeekPreviewModule
import com.melronor.android.player.preview.MelroNorSeekPreviewViewManager

/**
 * Exposes the MelroNorSeekPreview NativeModule and the MelroNorBackdropBlur,
 * MelroNorFadeEraser, MelroNorDitheredFade and MelroNorSeekPreview view managers.
 */
class MelroNorUiPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MelroNorSeekPreviewModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(
            MelroNorBackdropBlurViewManager(),
            MelroNorFadeEraserViewManager(),
            MelroNorDitheredFadeViewManager(),
            MelroNorSeekPreviewViewManager(),
        )

    /**
     * Lookup by module name; this package provides no module this way, so it
     * always returns null.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = null
}
