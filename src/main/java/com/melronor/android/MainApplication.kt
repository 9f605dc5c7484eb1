/*
 * Prepares the app process: the React host is built lazily from the autolinked package list plus
 * three app packages. onCreate registers a font, sizes Glide's memory cache, sets the
 * new-architecture release level, then loads React Native, installs the crash reporter and
 * notifies Expo, in that order. In the trailer process onCreate returns right after
 * super.onCreate, so none of that setup runs there.
 */
package com.melronor.android

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.melronor.android.modules.ApkInstallerPackage
import com.melronor.android.modules.NativeCrashReporter
import com.melronor.android.modules.TrailerProcess
import com.melronor.android.player.MelroNorPlayerPackage
import com.melronor.android.ui.MelroNorUiPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  /**
   * Built on first access, so the package list is assembled once per process.
   */
  override val reactHost: ReactHost by lazy {
    val packageList = PackageList(this)
        .packages
        .apply {
          add(ApkInstallerPackage())
          add(MelroNorPlayerPackage())
          add(MelroNorUiPackage())
        }
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = packageList
    )
  }

  override fun onCreate() {
    super.onCreate()
    if (TrailerProcess.isTrailerProcess()) return // no RN, no crash reporter, no Glide init
    ReactFontManager.getInstance()
        .addCustomFont(this, "Figtree", R.font.figtree)

    // Size Glide's memory cache from the app's heap class: a third of it on
    // roomy devices, a smaller share on low-RAM ones.
    try {
      val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val memInfo = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
      val totalRamMb = memInfo.totalMem / (1024 * 1024)
      // Low-RAM devices and those under 2048 MB total get 0.16, others 0.33.
      val cacheFraction = if (am.isLowRamDevice || totalRamMb < 2048) 0.16 else 0.33
      // Based on the per-app heap limit, not total RAM: a memoryClass of 256 on a 4096 MB device
      // gives 256 × 1048576 × 0.33 ≈ 88.6 million bytes; the same heap on a 1536 MB device gives
      // about 43 million.
      val cacheBytes = (am.memoryClass * 1024L * 1024L * cacheFraction).toLong()
      Glide.init(
        this,
        GlideBuilder().setMemoryCache(LruResourceCache(cacheBytes))
      )
    } catch (e: Throwable) {
      // Fall back to Glide's default cache rather than fail startup.
      Log.w("MelroNorGlide", "could not size Glide memory cache, using stock: ${e.message}")
    }

    // The upper-cased string names STABLE; the catch falls back to STABLE if no enum constant
    // matches.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    NativeCrashReporter.install(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwards configuration changes to Expo modules after the platform handles them.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
