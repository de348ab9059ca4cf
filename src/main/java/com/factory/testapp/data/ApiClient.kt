/*
 * Holds one process-wide HTTP setup for the backend. init builds an authenticated client, and
 * api() wraps it in a Retrofit service. The token fields are read through lambdas on every
 * request, so setting a token after init still affects later calls. init must run before api().
 */
package com.factory.testapp.data

import android.content.Context
import com.factory.testapp.BuildConfig
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

object ApiClient {
    /**
     * The api.base.url system property overrides the default, and it must end with a slash for
     * Retrofit's relative paths.
     */
    val BASE_URL: String = System.getProperty("api.base.url") ?: "https://api.example/"

    /** Raw client with no auth/logging interceptors; it keeps cookies in the WebView store. */
    val rawClient: OkHttpClient = OkHttpClient.Builder().cookieJar(WebViewCookieJar()).build()

    /**
     * Unknown response fields are ignored, and null values for non-null fields fall back to their
     * defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    private var client: OkHttpClient? = null
    private lateinit var appContext: Context

    /** Optional session token, sent as the X-Session-Token header. */
    private var sessionToken: String? = null
    /** Optional token, sent as the Authorization bearer header. */
    private var authToken: String? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        val logging = HttpLoggingInterceptor().apply {
            // Debug builds log full bodies, while release builds log only request and response
            // lines.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC
            // Keep credentials out of the log output
            redactHeader("Authorization")
            redactHeader("X-Session-Token")
            redactHeader("x-suda-csrf-token")
        }
        client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(appContext, { authToken }, { sessionToken }))
            .addInterceptor(logging)
            .cookieJar(WebViewCookieJar())
            .build()
    }

    /**
     * Builds a new Retrofit instance on each call, and throws NullPointerException if init has not
     * run.
     */
    fun api(): ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client!!)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ApiService::class.java)

    fun setAuthToken(token: String) {
        authToken = token
    }

    fun setSessionToken(token: String) {
        sessionToken = token
    }

    fun getSessionToken(): String? = sessionToken
}
