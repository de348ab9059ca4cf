/*
 * Holds one test step's item, verdict, measured and reference values, duration and optional
 * detail.
 */
package com.factory.testapp.offline

data class StepResult(
    val item: String,
    val result: String,
    val actualValue: String,
    val referenceValue: String,
    val durationMs: Long,
    val detail: String = "",
)
