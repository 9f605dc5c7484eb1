/*
 * Stand-in for expo-modules-core's CodedException (Expo is served by no registry): an exception
 * with a message, the one constructor that ApplicationInstallReferrerException calls.
 */
package expo.modules.kotlin.exception

open class CodedException(message: String?) : Exception(message)
