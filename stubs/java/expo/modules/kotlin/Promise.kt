/*
 * Stand-in for expo-modules-core's Promise (Expo is served by no registry): the type that the
 * expo/modules/kotlin/objects leftovers name. Nothing in this build resolves one.
 */
package expo.modules.kotlin

interface Promise
