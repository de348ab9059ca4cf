package com.factory.testapp.offline

/**
 * Monitoring sample taken during a burn-in run.
 * Captures the key health signals: thermals, resource usage, battery, and
 * basic subsystem checks (touch / audio / display).
 */
data class BurnInSample(
    val runId: Long,
    val ts: Long,
    val tempC: Double,
    val cpuPct: Double,
    val ramPct: Double,
    val fps: Double,
    val batteryPct: Double,
    val storageFreeGb: Double,
    val touchOk: Boolean,
    val audioOk: Boolean,
    val displayOk: Boolean,
    val anomaly: Boolean,
)
