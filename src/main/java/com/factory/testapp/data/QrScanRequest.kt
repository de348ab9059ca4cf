package com.factory.testapp.data

import kotlinx.serialization.Serializable

/**
 * 扫码绑定请求体
 */
@Serializable
data class QrScanRequest(
    val bindToken: String,
    val operatorName: String? = null,
    val remark: String? = null
)
