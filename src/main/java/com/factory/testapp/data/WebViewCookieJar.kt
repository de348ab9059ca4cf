/*
 * Bridges OkHttp's cookie hooks to CookieManager: response cookies are stored per URL and flushed,
 * and each request rebuilds them from the stored Cookie header.
 */
package com.factory.testapp.data

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the HTTP client's cookies in WebView's CookieManager, so that the API calls, the WebView
 * and CookieStore.readCsrf share one cookie store.
 */
class WebViewCookieJar : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val manager = CookieManager.getInstance()
        cookies.forEach { manager.setCookie(url.toString(), it.toString()) }
        manager.flush()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val header = CookieManager.getInstance().getCookie(url.toString()) ?: return emptyList()
        // Each pair is parsed alone against the request URL; pairs that fail to parse are dropped.
        return header.split(";").mapNotNull { Cookie.parse(url, it.trim()) }
    }
}
