package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Triage result: number of applied entries and the ids that were not recognised. */
@Serializable
data class TriageResponse(
    val applied: Int = 0,
    @SerialName("unknown_ids") val unknownIds: List<String> = emptyList(),
)
