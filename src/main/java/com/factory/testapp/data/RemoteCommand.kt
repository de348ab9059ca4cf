package com.factory.testapp.data

import kotlinx.serialization.Serializable

/** A remote test command. */
@Serializable
data class RemoteCommand(
    val id: String,
    val commandType: String,
    val commandPayload: Map<String, String> = emptyMap(),
    val status: String = "pending",
)
