package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Ersetzt jede Antwort, die kein `JsonObject` ist, durch `JsonObject(emptyMap())`,
 * sodass der innere Deserializer alle Felder sanft auf null setzt.
 */
internal object LenientKagamiSerializer : JsonTransformingSerializer<KagamiCheckinResponseDto>(
    KagamiCheckinResponseDto.serializer(),
) {
    /**
     * Arrays, bare scalars and JSON null become an empty object, so every field falls back to its
     * null default instead of failing.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement =
        if (element is JsonObject) element else JsonObject(emptyMap())
}
