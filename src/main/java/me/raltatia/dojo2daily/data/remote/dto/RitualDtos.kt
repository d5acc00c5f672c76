package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Unknown keys are ignored so extra server fields don't break decoding. */
val wireJson = Json { ignoreUnknownKeys = true }

/** True when the element is missing or an explicit JSON null. */
fun JsonElement?.isAbsentOnWire(): Boolean = this == null || this is JsonNull

/** The content of a JSON string primitive, or null for anything else. */
internal fun JsonElement?.asWireString(): String? =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.content
