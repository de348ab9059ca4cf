/*
 * Configures the shared API client once when the application process starts.
 */
package com.factory.testapp

import android.app.Application
import com.factory.testapp.data.ApiClient

class FactoryTestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)
    }
}
