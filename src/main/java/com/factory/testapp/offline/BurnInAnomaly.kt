/*
 * Records one threshold breach or crash found during a burn-in run.
 */
package com.factory.testapp.offline

data class BurnInAnomaly(
    val runId: Long,
    val ts: Long,
    val kind: String,
    val message: String,
    val value: String,
    val severity: String
)
