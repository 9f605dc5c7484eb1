/*
 * Attaches a Basic credential from the current scope to outgoing requests whose scheme, host and
 * port match it.
 */
package com.melronor.android.player

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain

/**
 * Adds the Basic credential of the current [scope] to requests for exactly its
 * origin that do not already carry an Authorization header.
 */
class StreamCredentialInterceptor : Interceptor {
    @Volatile
    internal var scope: StreamUrlCredentials.Scope? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val realChain = chain as RealInterceptorChain
        val request = realChain.request()
        // The scope is read once so a concurrent change cannot separate this check from the header
        // added below, and an existing Authorization header always wins.
        val scope = this.scope
        if (scope == null || request.header("Authorization") != null || !scope.matches(request.url)) {
            return realChain.proceed(request)
        }
        return realChain.proceed(
            request.newBuilder()
                .header("Authorization", scope.authorization)
                .build(),
        )
    }
}
