/*
 * Creation request body for a habit definition; name and freq are required, and durationHint is
 * sent as duration_hint.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HabitDefCreateRequest(
    val name: String,
    val freq: String,
    @SerialName("duration_hint") val durationHint: Int? = null,
    val load: String? = null,
    val affinity: String? = null,
)
