package com.melronor.android.modules

import android.app.Activity
import com.facebook.react.bridge.NativeModule
import com.melronor.android.testhost.RecordingPromise
import com.melronor.android.testhost.RecordingReactContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The host's side of ApkInstallerPackage: a React context, an activity in front, and modules asked for by listed name. */
internal class ModulesHost(withActivity: Boolean = true) {
  val app = RuntimeEnvironment.getApplication()
  val context = RecordingReactContext(app)
  val activity: Activity? = if (withActivity) Robolectric.buildActivity(Activity::class.java).setup().get() else null

  init { activity?.let(context::onHostResume) }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T {
    val pkg = ApkInstallerPackage()
    val info = requireNotNull(pkg.getReactModuleInfoProvider().getReactModuleInfos()[name]) { "$name not listed" }
    return (pkg.getModule(info.name, context) as T).also { check(it.name == name) }
  }
}

/** Calls a @ReactMethod with a fresh promise and waits for it to settle. */
internal fun settle(call: (RecordingPromise) -> Unit): RecordingPromise =
  RecordingPromise().also { call(it); check(it.await(10_000)) { "promise never settled" } }
