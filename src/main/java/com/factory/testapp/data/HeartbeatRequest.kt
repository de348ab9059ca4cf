/*
 * Defines a serializable heartbeat record holding a required status string and optional device
 * readings.
 */
package com.factory.testapp.data

import kotlinx.serialization.Serializable

/**
 * Every field except status defaults to null, so an instance can be built from status alone.
 */
@Serializable
data class HeartbeatRequest(
    val status: String,
    val currentView: String? = null,
    val currentTest: String? = null,
    val currentTemp: Double? = null,
    val cpuUsage: Double? = null,
    val memoryUsage: Double? = null,
    val batteryLevel: Double? = null,
    val firmwareVersion: String? = null
)
