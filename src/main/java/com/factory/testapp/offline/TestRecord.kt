package com.factory.testapp.offline

/** One saved row of test_records; id stays 0 for a row that is not stored yet. */
data class TestRecord(
    val id: Long = 0,
    val sn: String,
    val model: String,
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
