/*
 * Pairs a name with its tick flag in a form kotlinx.serialization can encode and decode.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class HabitTickResponse(val name: String, val ticked: Boolean)
