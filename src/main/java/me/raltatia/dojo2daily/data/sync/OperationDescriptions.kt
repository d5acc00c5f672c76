package me.raltatia.dojo2daily.data.sync

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.domain.model.OperationType

private const val UNIDENTIFIED_LABEL = "a queued change"

/**
 * Locale.ENGLISH keeps month abbreviations fixed whatever the device locale. "d" is unpadded and
 * no year is shown, so day 5 of July prints as "5 Jul".
 */
private val DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)

/**
 * Field per [OperationType] whose string value is the user-recognisable label of the
 * operation (an activity name, task text, habit name). Ops not mapped here fall back to
 * an op-specific label in [labelFor].
 */
private val LABEL_KEYS = mapOf(
    OperationType.ADD_BLOCK to "activity",
    OperationType.EDIT_WAYPOINT to "text",
    OperationType.EDIT_INTENTION to "text",
    OperationType.ADD_TASK to "title",
    OperationType.EDIT_TASK to "title",
    OperationType.EDIT_HABIT_DEF to "name",
    OperationType.ADD_HABIT_DEF to "name",
)

/**
 * Compose the human subject of a failed [operation] (`'Coffee' (5 Jul)`) so a
 * user-facing "Couldn't save …" line names the thing the user was doing. Returns
 * `'a queued change' (13 May)` when the name can't be recovered from the payload,
 * and `'a queued change'` when the date doesn't parse either.
 *
 * An absent, non-string or blank field is never turned into a name; the label then
 * stays [UNIDENTIFIED_LABEL].
 *
 * [serverDetail], when provided, lets SubmitRitual name the block the server quoted
 * in its error detail instead of a count; optional for all other ops.
 */
fun describeOperation(
    operation: OperationType,
    payloadJson: String,
    date: String,
    serverDetail: String? = null,
): String {
    val label = labelFor(operation, payloadJson, serverDetail)
    val day = try {
        // LocalDate.parse accepts only ISO yyyy-MM-dd. Any other text drops the day instead of
        // failing the message.
        LocalDate.parse(date).format(DAY_FORMAT)
    } catch (_: DateTimeParseException) {
        null
    }
    // Every label is quoted, including counts such as '3 blocks'.
    return if (day != null) "'$label' ($day)" else "'$label'"
}

/**
 * Label for an entry that could not be resolved to a queue operation at all. The
 * subject degrades to the date alone: `'a queued change' (5 Jul)`, or the bare
 * [UNIDENTIFIED_LABEL] without one.
 */
fun describeUnresolvedOperation(date: String): String {
    val day = try {
        LocalDate.parse(date).format(DAY_FORMAT)
    } catch (_: DateTimeParseException) {
        null
    }
    return if (day != null) "'$UNIDENTIFIED_LABEL' ($day)" else "'$UNIDENTIFIED_LABEL'"
}

private fun labelFor(operation: OperationType, payloadJson: String, serverDetail: String?): String {
    // A payload that is not a JSON object yields the fallback before any op-specific label, even
    // the fixed ones such as the weekly reflection.
    val payload = payloadJson.asJsonObjectOrNull() ?: return UNIDENTIFIED_LABEL
    // The mapped field wins only when it is a non-blank JSON string. Otherwise the op-specific
    // branches below still apply.
    LABEL_KEYS[operation]?.let { key ->
        payload.stringOrNull(key)?.takeIf { it.isNotBlank() }?.let { return it }
    }
    return when (operation) {
        // Only a string task_id is used; a numeric one falls through to UNIDENTIFIED_LABEL.
        OperationType.EDIT_TASK -> payload.stringOrNull("task_id")?.let { "task $it" }
        OperationType.TRIAGE_TASKS -> triageLabel(payload)
        OperationType.SUBMIT_RITUAL -> submitRitualLabel(payload, serverDetail)
        OperationType.SUBMIT_WEEKLY -> "the weekly reflection"
        OperationType.RESET_RITUAL -> "the day's ritual"
        OperationType.SWITCH_MODE -> "the day's mode"
        else -> payload.blockIdOrNull()?.let { "block $it" }
    } ?: UNIDENTIFIED_LABEL
}

private fun triageLabel(payload: JsonObject): String {
    val changes = payload.asJsonArrayOrNull("changes") ?: return UNIDENTIFIED_LABEL
    // A single change object with a string id names that task. Otherwise the count is used, so one
    // change lacking an id reads "1 task changes".
    val only = changes.singleOrNull() as? JsonObject
    only?.stringOrNull("id")?.let { return "task $it" }
    return "${changes.size} task changes"
}

/**
 * `SubmitRitual` blocks nest under `request.blocks`. When the server detail quotes
 * values that match a string field of exactly one queued block, that block's activity
 * is the label. Otherwise it falls back to a count of blocks.
 */
private fun submitRitualLabel(payload: JsonObject, serverDetail: String?): String {
    // request holds JSON encoded as a string and is parsed a second time. An inline object is not
    // accepted.
    val request = payload.stringOrNull("request") ?: return UNIDENTIFIED_LABEL
    val blocks = request.asJsonObjectOrNull()?.asJsonArrayOrNull("blocks")
        ?: return UNIDENTIFIED_LABEL
    // Detail "Block 'Coffee' at '07:00'" yields {Coffee, 07:00}; empty '' quotes are dropped.
    val quoted = serverDetail
        ?.let { QUOTED_VALUE.findAll(it).map { m -> m.groupValues[1] }.filter { s -> s.isNotEmpty() }.toSet() }
        .orEmpty()
    if (quoted.isNotEmpty()) {
        // Matching is exact and case-sensitive against string fields only, so numbers and nested
        // values never match.
        val matching = blocks.mapNotNull { it as? JsonObject }.filter { block ->
            block.values.any { value -> value.asString() in quoted }
        }
        // No match, or several matches, falls back to the block count.
        val only = matching.singleOrNull()
        only?.stringOrNull("activity")?.takeIf { it.isNotBlank() }?.let { return it }
    }
    // The count includes array elements that are not objects.
    return if (blocks.size == 1) "1 block" else "${blocks.size} blocks"
}

private fun String.asJsonObjectOrNull(): JsonObject? =
    try {
        // Malformed text raises SerializationException. Valid JSON that is not an object makes
        // jsonObject throw IllegalArgumentException. Both mean no payload.
        wireJson.parseToJsonElement(this).jsonObject
    } catch (_: SerializationException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

private fun JsonElement?.asJsonArrayOrNull(): JsonArray? = this as? JsonArray

private fun JsonObject.asJsonArrayOrNull(key: String): JsonArray? = this[key].asJsonArrayOrNull()

/**
 * JSON null and numbers are primitives but not strings, so they give null.
 */
private fun JsonObject.stringOrNull(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * The snake-case key is tried before the camelCase one.
 */
private fun JsonObject.blockIdOrNull(): String? =
    stringOrNull("block_id") ?: stringOrNull("blockId")

private fun JsonElement.asString(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/** A `'…'`-quoted value in a server detail. */
private val QUOTED_VALUE = Regex("'([^']*)'")
