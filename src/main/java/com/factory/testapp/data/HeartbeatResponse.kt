/*
 * Holds a decoded heartbeat reply: session, queued remote commands and server time.
 */
package com.factory.testapp.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so fields missing from the payload decode as null or empty.
 */
@Serializable
data class HeartbeatResponse(
    val session: SessionInfo? = null,
    val pendingCommands: List<RemoteCommand> = emptyList(),
    val serverTime: String? = null
)
