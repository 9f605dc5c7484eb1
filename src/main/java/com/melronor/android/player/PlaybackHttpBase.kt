/*
 * Shares one OkHttp client, created on first use, across the process.
 */
package com.melronor.android.player

import okhttp3.OkHttpClient

/**
 * The one lazy OkHttp client process-wide, so callers share a single
 * connection pool and dispatcher.
 */
internal object PlaybackHttpBase {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first accesses still build only one
     * client.
     */
    val client: OkHttpClient by lazy { OkHttpClient() }
}
