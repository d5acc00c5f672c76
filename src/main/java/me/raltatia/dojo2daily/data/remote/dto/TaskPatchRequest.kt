package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Request body for a task update.
 *
 * Every field is optional and defaults to null.
 *
 * [due] has three states: an explicit JSON `null` ([CLEAR_DUE]) clears, an
 * ISO date string `"YYYY-MM-DD"` ([dueOn]) sets, and an omitted field leaves
 * the due date untouched. The states must be distinguishable, so it is a
 * [JsonElement?] built via [dueOn] / [CLEAR_DUE] rather than a nullable
 * String.
 */
@Serializable
data class TaskPatchRequest(
    val title: String? = null,
    val due: JsonElement? = null,
    val state: String? = null,
    val role: String? = null,
    val notes: List<String>? = null,
    val section: String? = null,
) {
    /**
     * CLEAR_DUE is a non-null JsonNull, so it differs from the Kotlin null default and is written
     * out as `null` even when defaults are skipped; a plain null `due` is then omitted entirely.
     */
    companion object {
        /** `due` present with an explicit null -> the due date is cleared. */
        val CLEAR_DUE: JsonElement = JsonNull

        /** `due` present with an ISO date -> the due date is set. */
        fun dueOn(isoDate: String): JsonElement = JsonPrimitive(isoDate)
    }
}
