package com.factory.testapp.data

import kotlinx.serialization.Serializable

/** The logged-in user of a login answer. */
@Serializable
data class UserInfo(
    val username: String? = null,
)
