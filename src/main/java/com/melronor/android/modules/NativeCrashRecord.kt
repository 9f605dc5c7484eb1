/*
 * Immutable value for one queued crash report; all optional fields default to null.
 */
package com.melronor.android.modules

data class NativeCrashRecord(
  val id: String,
  val errorType: String,
  val message: String,
  val stack: String? = null,
  val appVersion: String? = null,
  val occurredAtMs: Long? = null,
  val context: String? = null,
)
