/*
 * Registers the player's native parts with React Native: the Dolby Vision and server-discovery
 * modules, both built on the given application context, and the Exo and mpv view managers that JS
 * mounts as components.
 */
package com.melronor.android.player

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes the MelroNorDolbyVisionModule and MelroNorServerDiscoveryModule
 * NativeModules and the MelroNorExoPlayerView and MelroNorMpvPlayerView
 * view managers.
 */
class MelroNorPlayerPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            MelroNorDolbyVisionModule(reactContext),
            MelroNorServerDiscoveryModule(reactContext),
        )

    /**
     * Neither manager holds fields of its own, so a new instance on each call carries no state
     * between calls.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(MelroNorExoPlayerViewManager(), MelroNorMpvPlayerViewManager())

    /**
     * Lookup by module name; this package provides no module this way, so it
     * always returns null.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = null
}
