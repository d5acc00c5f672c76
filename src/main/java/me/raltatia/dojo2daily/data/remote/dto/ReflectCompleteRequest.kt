/*
 * Serializes a reflection payload made of completed and incomplete task entries, an energy string,
 * wins, themes and an optional tomorrow intent.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only energy has no default; overwrite sits in the class body rather than the constructor, so
 * callers cannot set it and it is always true.
 */
@Serializable
data class ReflectCompleteRequest(
    val completed: List<TaskEntryDto> = emptyList(),
    val incomplete: List<IncompleteTaskEntryDto> = emptyList(),
    val energy: String,
    val wins: List<String> = emptyList(),
    val themes: List<String> = emptyList(),
    @SerialName("tomorrow_intent") val tomorrowIntent: String? = null,
) {
    // Always written to the output, even when it holds its default value.
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    val overwrite: Boolean = true
}
