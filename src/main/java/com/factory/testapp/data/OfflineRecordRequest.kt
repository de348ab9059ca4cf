/*
 * Holds one serializable, immutable record of an item's result, measured and reference values,
 * timing, diagnosis, network state and creation time.
 */
package com.factory.testapp.data

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding fails if any key is missing.
 */
@Serializable
data class OfflineRecordRequest(
    val sn: String,
    val sessionId: String,
    val item: String,
    val result: String,
    val actualValue: String,
    val referenceValue: String,
    val durationMs: Long,
    val detail: String,
    val aiDiagnosis: String,
    val severity: String,
    val confidence: Double,
    val suggestion: String,
    val offline: Boolean,
    val networkType: String,
    val createdAt: Long,
)
