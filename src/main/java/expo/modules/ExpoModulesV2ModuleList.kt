/*
 * Supplies the V2 provider with the module classes to register, the application module and then
 * the haptics module, as a new list on each call.
 */
package expo.modules

import expo.modules.application.ApplicationModule
import expo.modules.haptics.HapticsModule
import expo.modules.v2.ExpoModulesV2Provider

import io.github.expo.modules.v2.Module

class ExpoModulesV2ModuleList : ExpoModulesV2Provider {
  override fun getModules(): List<Class<out Module>> {
    return listOf(ApplicationModule::class.java, HapticsModule::class.java)
  }
}
