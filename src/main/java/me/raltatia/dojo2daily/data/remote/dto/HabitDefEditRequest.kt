/*
 * Partial-update body for a habit definition; the JsonElement fields can carry set, clear or omit,
 * while freq, a plain String, can only be set or omitted.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Semantik: Feld fehlt -> unberuehrt; Wert -> setzen; explizites JSON null -> leeren.
 */
@Serializable
data class HabitDefEditRequest(
    val freq: String? = null,
    @SerialName("duration_hint") val durationHint: JsonElement? = null,
    val load: JsonElement? = null,
    val affinity: JsonElement? = null,
) {
    companion object {
        /** Explizites null -> Feld leeren. */
        val CLEAR: JsonElement = JsonNull
        /**
         * Builds a set value for durationHint, so 30 encodes as the JSON number 30.
         */
        fun durationHintOf(value: Int): JsonElement = JsonPrimitive(value)
        fun stringValue(value: String): JsonElement = JsonPrimitive(value)
    }
}
