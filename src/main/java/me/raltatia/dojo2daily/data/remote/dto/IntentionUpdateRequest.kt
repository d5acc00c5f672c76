/*
 * Serializable wrapper holding one required intention string, encoded as a single field.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class IntentionUpdateRequest(
    val intention: String
)
