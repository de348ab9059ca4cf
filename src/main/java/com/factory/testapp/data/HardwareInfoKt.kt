@file:JvmName("HardwareInfoKt")

package com.factory.testapp.data

import android.os.Build

/** Serial number on devices below Android Q, null otherwise. */
private fun Build.getSerialSafe(): String? {
    return try {
        // Below Q the deprecated field is read; from Q on, null.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
            @Suppress("DEPRECATION") Build.SERIAL
        else null
    } catch (_: Exception) { null }
}
