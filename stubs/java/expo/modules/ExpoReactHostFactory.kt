/*
 * Stand-in for expo-modules-core's ExpoReactHostFactory (Expo is served by no registry): builds the
 * React host from the package list through React Native's own DefaultReactHost.
 */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    DefaultReactHost.getDefaultReactHost(context, packageList)
}
