/*
 * Holds the written_path field of a server reply, decoded from JSON by kotlinx.serialization.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReflectCompleteResponse(
    @SerialName("written_path") val writtenPath: String,
)
