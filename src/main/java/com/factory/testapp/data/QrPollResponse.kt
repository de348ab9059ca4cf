/*
 * Serializable poll result where only bindStatus is required and missing optional fields decode as
 * null.
 */
package com.factory.testapp.data

import kotlinx.serialization.Serializable

@Serializable
data class QrPollResponse(
    val bindStatus: String,
    val deviceSn: String? = null,
    val bindUserId: String? = null,
    val bindAt: String? = null,
)
