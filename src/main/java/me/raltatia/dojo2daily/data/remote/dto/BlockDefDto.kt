/*
 * Describes one block definition that kotlinx.serialization reads from or writes to JSON, mapping
 * snake_case keys to Kotlin properties through @SerialName.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if activity, load, duration_min or block_id is missing, since they have no
 * defaults; every other key may be left out and then decodes to null.
 */
@Serializable
data class BlockDefDto(
    val activity: String,
    val load: String,
    @SerialName("duration_min") val durationMin: Int,
    val campaign: String? = null,
    val mission: String? = null,
    @SerialName("start_at") val startAt: String? = null,
    @SerialName("block_id") val blockId: String,     // STRING
    @SerialName("block_type") val blockType: String? = null,
    val description: String? = null,
    val travel: Boolean? = null,
    @SerialName("task_ref") val taskRef: String? = null
)
