/*
 * Wraps decoded habit definitions; a missing definitions key yields an empty list.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class HabitDefinitionsResponse(
    val definitions: List<HabitDefinitionDto> = emptyList()
)
