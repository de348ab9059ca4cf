/*
 * Serializable request that requires deviceSn, while deviceModel defaults to null when not
 * supplied.
 */
package com.factory.testapp.data

import kotlinx.serialization.Serializable

@Serializable
data class QrRegisterRequest(
    val deviceSn: String,
    val deviceModel: String? = null,
)
