/*
 * Serializable reply pairing a name string with a committed flag.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class HabitCommitResponse(
    val name: String,
    val committed: Boolean,
)
