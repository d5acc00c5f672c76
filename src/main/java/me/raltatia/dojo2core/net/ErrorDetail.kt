package me.raltatia.dojo2core.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import me.raltatia.dojo2core.kernel.log.DojoLogger

private const val TAG = "ErrorDetail"

/**
 * Parse an error response body and extract a human-readable detail
 * message. Returns `null` when [body] is null or blank, cannot be parsed, or the
 * body shape is unrecognised.
 *
 * Handles three body shapes:
 * - `{"detail": "string message"}` — single-value detail.
 * - `{"detail": [{"loc": […], "msg": "…", "type": "…"}, …]}` — list of entries
 *   whose `msg` values are joined with `; `.
 * - `{"detail": {"message": "…"}}` — structured detail object.
 */
fun parseErrorDetail(body: String?, logger: DojoLogger = DojoLogger.default): String? {
    // Null or blank bodies return null without logging.
    if (body.isNullOrBlank()) return null
    val root = try {
        Json.parseToJsonElement(body)
    } catch (e: SerializationException) {
        logger.warn(TAG, "Unparseable error body (${body.length} chars): ${e.message}")
        return null
    }
    // A root that is not an object, e.g. an array, yields no detail.
    val detail = (root as? JsonObject)?.get("detail")
    val msg = when (detail) {
        // A JSON null or a numeric detail is a non-string primitive and gives null. Array entries
        // that are not objects or lack a string msg are dropped; e.g. msgs "a" and "b" give "a;
        // b".
        null -> null
        is JsonPrimitive -> detail.takeIf { it.isString }?.content
        is JsonArray -> detail.mapNotNull { entry ->
            (entry as? JsonObject)?.get("msg")
                ?.let { it as? JsonPrimitive }
                ?.takeIf { it.isString }?.content
        }.let { msgs ->
            if (msgs.isEmpty()) null else msgs.joinToString("; ")
        }
        is JsonObject -> (detail["message"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
    }
    if (msg == null) {
        // The logged body is capped at 200 characters.
        logger.warn(TAG, "No extractable detail in error body: ${body.take(200)}")
    }
    return msg
}
