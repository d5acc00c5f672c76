package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

/** Request body carrying the edited waypoint text. */
@Serializable
data class WaypointEditRequest(val text: String)
