package com.melronor.android.player

/**
 * How Dolby Vision inside a sample is handled: [STRIP] removes the DV
 * metadata, [CONVERT] converts it.
 */
enum class DvHandlingMode { STRIP, CONVERT }
