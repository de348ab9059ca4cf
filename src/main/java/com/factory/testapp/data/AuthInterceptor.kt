package com.factory.testapp.data

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Attaches optional auth data to outgoing API calls:
 * - csrf cookie value as header `x-suda-csrf-token`
 * - Bearer token in the Authorization header
 * - X-Session-Token header
 *
 * Missing values are simply not sent.
 */
class AuthInterceptor(
    private val context: Context,
    private val tokenProvider: () -> String?,
    private val sessionTokenProvider: () -> String? = { null }
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        // An empty csrf value counts as missing, so no empty header is sent.
        CookieStore.readCsrf(context)?.takeIf { it.isNotEmpty() }?.let {
            builder.header("x-suda-csrf-token", it)
        }
        // Providers are read per request, so new tokens apply to the next call without rebuilding
        // the client.
        tokenProvider()?.let { builder.header("Authorization", "Bearer $it") }
        sessionTokenProvider()?.let { builder.header("X-Session-Token", it) }
        return chain.proceed(builder.build())
    }
}
