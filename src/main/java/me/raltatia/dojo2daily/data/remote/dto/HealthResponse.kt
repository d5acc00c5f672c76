/*
 * Wraps one status string for kotlinx.serialization to encode or decode.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(val status: String)
