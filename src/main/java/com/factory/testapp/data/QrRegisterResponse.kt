package com.factory.testapp.data

import kotlinx.serialization.Serializable

/**
 * 扫码注册响应数据
 */
@Serializable
data class QrRegisterResponse(
    val sessionToken: String,
    val sessionId: String,
    val deviceSn: String,
    val bindToken: String,
    val qrPayload: String,
    val expiresAt: String? = null
)
