/*
 * Decides whether a version name's major number is below 83.
 */
package com.melronor.android.modules

object TrailerWebViewFloor {
    const val MIN_CHROMIUM_MAJOR = 83

    fun isTooOld(versionName: String?): Boolean {
        // Null or a non-numeric first segment returns false; "82.0.1" gives 82, which is too old.
        val major = versionName?.substringBefore('.')?.toIntOrNull() ?: return false
        return major in 1 until MIN_CHROMIUM_MAJOR
    }
}
