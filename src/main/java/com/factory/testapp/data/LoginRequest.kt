/*
 * Carries login credentials as a serializable username and password pair.
 */
package com.factory.testapp.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val username: String, val password: String)
