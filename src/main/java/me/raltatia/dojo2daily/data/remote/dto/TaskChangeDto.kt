package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Wire format of one task change entry.
 * Only id is required; every other field may be absent and then decodes to null.
 */
@Serializable
data class TaskChangeDto(
    val id: String,
    val title: String? = null,
    val due: JsonElement? = null,
    val state: String? = null,
    val role: String? = null,
    val notes: List<String>? = null,
    val section: String? = null
)
