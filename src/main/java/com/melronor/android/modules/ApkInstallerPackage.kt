/*
 * Registers the app's native bridge modules with React Native. getModule builds a new module for
 * each recognised name and returns null for any other, while getReactModuleInfoProvider describes
 * the same eight names by class.
 */
package com.melronor.android.modules

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ApkInstallerPackage : BaseReactPackage() {
  /**
   * Every call constructs a fresh instance; for ApkInstallerModule that re-runs attach, so the
   * companion's event target becomes the newest module.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    when (name) {
      ApkInstallerModule.NAME -> ApkInstallerModule(reactContext)
      "MelroNorTrailer" -> MelroNorTrailerModule(reactContext)
      "MelroNorNativeCrash" -> NativeCrashModule(reactContext)
      "MelroNorSystemUi" -> MelroNorSystemUiModule(reactContext)
      "MelroNorPip" -> MelroNorPipModule(reactContext)
      "MelroNorAppIcon" -> MelroNorAppIconModule(reactContext)
      "MelroNorP2p" -> MelroNorP2pModule(reactContext)
      "MelroNorImagePicker" -> MelroNorImagePickerModule(reactContext)
      else -> null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      // Map keys, the names inside each ReactModuleInfo and getModule's branches must stay in
      // step; a name listed here but missing from getModule would resolve to null.
      mapOf(
        ApkInstallerModule.NAME to ReactModuleInfo(ApkInstallerModule.NAME, ApkInstallerModule::class.java.name, false, false, false, false),
        "MelroNorSystemUi" to ReactModuleInfo("MelroNorSystemUi", MelroNorSystemUiModule::class.java.name, false, false, false, false),
        "MelroNorNativeCrash" to ReactModuleInfo("MelroNorNativeCrash", NativeCrashModule::class.java.name, false, false, false, false),
        "MelroNorAppIcon" to ReactModuleInfo("MelroNorAppIcon", MelroNorAppIconModule::class.java.name, false, false, false, false),
        "MelroNorTrailer" to ReactModuleInfo("MelroNorTrailer", MelroNorTrailerModule::class.java.name, false, false, false, false),
        "MelroNorImagePicker" to ReactModuleInfo("MelroNorImagePicker", MelroNorImagePickerModule::class.java.name, false, false, false, false),
        "MelroNorP2p" to ReactModuleInfo("MelroNorP2p", MelroNorP2pModule::class.java.name, false, false, false, false),
        "MelroNorPip" to ReactModuleInfo("MelroNorPip", MelroNorPipModule::class.java.name, false, false, false, false),
      )
    }
}
