/*
 * Serializable payload describing changes to a block, sent as JSON through kotlinx.serialization.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a null default, so any subset can be set; three map to snake_case
 * JSON keys.
 */
@Serializable
data class BlockEditRequest(
    val label: String? = null,
    @SerialName("block_type") val blockType: String? = null,
    @SerialName("start_at") val startAt: String? = null,
    @SerialName("duration_min") val durationMin: Int? = null,
    val load: String? = null,
    val description: String? = null,
    val travel: Boolean? = null,
)
