package com.factory.testapp.data

import kotlinx.serialization.Serializable

/**
 * 会话信息
 */
@Serializable
data class SessionInfo(
    val id: String? = null,
    val deviceSn: String? = null,
    val deviceModel: String? = null,
    val status: String? = null,
    val bindStatus: String? = null,
)
