package com.factory.testapp.data

import android.content.Context
import android.webkit.CookieManager
import okhttp3.Request

object CookieStore {
    private const val CSRF_COOKIE = "suda-csrf-token"
    private const val BOOTSTRAP_PATH = "/hongling"

    /** Ensures the `suda-csrf-token` cookie exists; hits the bootstrap page once if needed. */
    suspend fun ensureCsrf(context: Context): String {
        CookieManager.getInstance().let {
            it.setAcceptCookie(true)
            it.flush()
        }
        readCsrf(context)?.let { if (it.isNotEmpty()) return it }

        // Cookie missing — hit bootstrap page once to obtain it.
        val req = Request.Builder().url(ApiClient.BASE_URL + BOOTSTRAP_PATH).build()
        // Uses the raw client, so no auth headers are attached; the body is closed unread.
        ApiClient.rawClient.newCall(req).execute().use { it.body?.close() }

        // Returns an empty string if the cookie is still missing after the single attempt.
        return readCsrf(context) ?: ""
    }

    fun readCsrf(context: Context): String? {
        val cookieStr = CookieManager.getInstance().getCookie(ApiClient.BASE_URL) ?: return null
        // The value is everything after the first '=' of the matching cookie.
        return cookieStr.split(";")
            .firstOrNull { it.trim().startsWith("$CSRF_COOKIE=") }
            ?.substringAfter("=")
            ?.trim()
    }
}
