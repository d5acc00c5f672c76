package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Lenient DTO für Kagami-Check-in-Response.
 *
 * Damit das Decoding nicht reißt, wenn der Server die Felder als Enum-String,
 * Int, Double oder beliebigen JSON-Scalar liefert, lesen wir sie als
 * `JsonElement?` und konvertieren via Extension **nur dort**, wo UI-typisierte
 * Werte verlangt sind. Roher Server-Wert bleibt erhalten.
 */
@Serializable
data class KagamiCheckinResponseDto(
    @SerialName("sleep_quality") val sleepQualityRaw: JsonElement? = null,
    @SerialName("sleep_hours") val sleepHoursRaw: JsonElement? = null,
    @SerialName("pain") val painRaw: JsonElement? = null,
    @SerialName("energy") val energyRaw: JsonElement? = null,
) {
    /**
     * Baut das DTO aus typisierten Feldern. Wandelt nicht-null Inputs direkt in
     * `JsonPrimitive`, damit beide Konstruktion-Pfade (typisiert + deserialisiert)
     * hinter den Accessor-Properties identisch funktionieren.
     */
    constructor(
        sleepQuality: String?,
        sleepHours: Double?,
        pain: Int? = null,
        energy: String? = null,
    ) : this(
        sleepQualityRaw = sleepQuality?.let { JsonPrimitive(it) },
        sleepHoursRaw = sleepHours?.let { JsonPrimitive(it) },
        painRaw = pain?.let { JsonPrimitive(it) },
        energyRaw = energy?.let { JsonPrimitive(it) },
    )

    /**
     * sleepQuality and energy share one conversion, so both text fields read their raw values the
     * same way.
     */
    val sleepQuality: String? get() = sleepQualityRaw.asWireString()
    /**
     * Objects and arrays give null. A numeric string like "7.5" parses to 7.5, and non-numeric
     * content gives null instead of throwing.
     */
    val sleepHours: Double? get() = (sleepHoursRaw as? JsonPrimitive)?.doubleOrNull
    /**
     * Only whole numbers pass: 3 and "3" give 3, while 3.5 or anything beyond the Int range gives
     * null.
     */
    val pain: Int? get() = (painRaw as? JsonPrimitive)?.intOrNull
    val energy: String? get() = energyRaw.asWireString()
}
