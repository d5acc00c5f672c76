package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response of POST `api/vault/v1/tasks/sweep`: what the sweep did to the task files. */
@Serializable
data class SweepResponse(
    val swept: Int = 0,
    val deduped: Int = 0,
    val archived: Int = 0,
    @SerialName("ids_assigned") val idsAssigned: Int = 0,
    @SerialName("files_touched") val filesTouched: Int = 0,
    val ea: String? = null,
)
