/*
 * Models a login reply decoded with kotlinx.serialization.
 */
package com.factory.testapp.data

import kotlinx.serialization.Serializable

/**
 * Token is required; absent user or expiresIn decode as null.
 */
@Serializable
data class LoginResponse(
    val token: String,
    val user: UserInfo? = null,
    val expiresIn: Long? = null
)
