/*
 * Serializable reply holding a status string and a date string.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DailyResetResponse(
    val status: String,
    val date: String,
)
