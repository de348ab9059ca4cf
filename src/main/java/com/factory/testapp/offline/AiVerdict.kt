/*
 * Holds one offline diagnosis result: cause, severity, advice, confidence, evidence.
 */
package com.factory.testapp.offline

data class AiVerdict(
    val rootCause: String,
    val severity: String,
    val suggestion: String,
    val confidence: Double,
    val evidence: List<String>
)
