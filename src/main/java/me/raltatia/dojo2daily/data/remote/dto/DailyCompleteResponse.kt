/*
 * Reply to a daily completion, decoded from the JSON key written_path into the required
 * writtenPath.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DailyCompleteResponse(
    @SerialName("written_path") val writtenPath: String,
)
