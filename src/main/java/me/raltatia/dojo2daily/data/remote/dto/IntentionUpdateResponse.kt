/*
 * Serializable wrapper for one required intention string; decoding fails if it is missing.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class IntentionUpdateResponse(
    val intention: String
)
