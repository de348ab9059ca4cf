package com.factory.testapp.data

import kotlinx.serialization.Serializable

/** Response to a scanned QR code. */
@Serializable
data class QrScanResponse(
    val success: Boolean = false,
    val sessionId: String? = null,
    val deviceSn: String? = null,
    val boundAt: String? = null,
)
