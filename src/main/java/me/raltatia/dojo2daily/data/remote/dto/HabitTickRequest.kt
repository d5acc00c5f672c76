/*
 * Holds a single tick flag that kotlinx.serialization can encode and decode.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class HabitTickRequest(val ticked: Boolean)
