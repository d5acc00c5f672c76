/*
 * Replays one queued offline operation against the remote API and sorts the result into a
 * SyncOutcome for the sync layer. execute parses the stored JSON payload into an object, picks the
 * API call from the OperationType, reads each field through the private accessors at the bottom,
 * and runs the call synchronously on the IO dispatcher. A 2xx response becomes Success, which
 * carries the body only when it is a WaypointsRebuildResponse. An error status goes to
 * SyncOutcome.fromHttpResponse along with its code and error body. An IOException maps to
 * Retryable, cancellation is rethrown, and any other exception, including a malformed payload,
 * becomes a PermanentFailure.
 */
package me.raltatia.dojo2daily.data.sync

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.BlockDefDto
import me.raltatia.dojo2daily.data.remote.dto.BlockEditRequest
import me.raltatia.dojo2daily.data.remote.dto.BlockLoadRequest
import me.raltatia.dojo2daily.data.remote.dto.DailyCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitDefCreateRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitDefEditRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitTickRequest
import me.raltatia.dojo2daily.data.remote.dto.IntentionUpdateRequest
import me.raltatia.dojo2daily.data.remote.dto.ModeSwitchRequest
import me.raltatia.dojo2daily.data.remote.dto.TaskChangeDto
import me.raltatia.dojo2daily.data.remote.dto.TaskCreateRequest
import me.raltatia.dojo2daily.data.remote.dto.TaskPatchRequest
import me.raltatia.dojo2daily.data.remote.dto.TriageRequest
import me.raltatia.dojo2daily.data.remote.dto.WaypointEditRequest
import me.raltatia.dojo2daily.data.remote.dto.WaypointsRebuildResponse
import me.raltatia.dojo2daily.data.remote.dto.WeeklyReflectRequest
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.data.remote.mapper.queuedBlockId
import me.raltatia.dojo2daily.domain.model.OperationType

private const val TAG = "OperationExecutor"

/**
 * Maps an [OperationType] to the corresponding [RitualApi] call and executes it.
 *
 * IOException failures are returned as [SyncOutcome.Retryable], other exceptions as
 * [SyncOutcome.PermanentFailure]; unsuccessful HTTP responses are delegated to
 * [SyncOutcome.fromHttpResponse].
 *
 * @param api Retrofit interface for the Dojo API.
 * @param logger Logger; defaults to [DojoLogger.default].
 */
class OperationExecutor(
    private val api: RitualApi,
    private val logger: DojoLogger = DojoLogger.default,
) {

    /**
     * Executes the given [operation] with the JSON-encoded [payload].
     *
     * @param operation The operation to execute.
     * @param payload   JSON-encoded payload (field names depend on [operation]).
     * @param date      Optional date passed to the date-scoped API calls.
     */
    suspend fun execute(operation: OperationType, payload: String, date: String? = null): SyncOutcome = withContext(Dispatchers.IO) {
        // The try has three exits. Success and the caught exceptions return straight out of
        // withContext, so only the HTTP-error path reaches the trailing let, carrying a Pair of
        // status code and error body.
        return@withContext try {
            // If the text is not valid JSON, or is valid JSON but not an object (for example a
            // bare array), this line throws and the generic catch turns it into a
            // PermanentFailure, whatever the operation.
            val payloadJson = wireJson.parseToJsonElement(payload).jsonObject
            // The when has no else branch, so it must cover every OperationType, and a new type
            // needs a branch here before this compiles. Each branch ends in Retrofit's blocking
            // execute(), which is why the whole body runs on Dispatchers.IO.
            val response = when (operation) {
                // ── daily-completion ops ─────────────────────────────────────────────────────
                OperationType.TICK -> api.tickHabitById(
                    queuedBlockId(payloadJson.string("blockId")),
                    HabitTickRequest(payloadJson.boolean("ticked")),
                    date,
                ).execute()
                // A durationMin that is not a whole number, such as "abc" or "30.5", reads as null
                // rather than failing; "30" reads as 30.
                OperationType.COMMIT -> api.commitHabitById(
                    queuedBlockId(payloadJson.string("blockId")),
                    date,
                    payloadJson.nullableString("text"),
                    payloadJson.nullableInt("durationMin"),
                ).execute()
                OperationType.UNCOMMIT -> api.uncommitHabitById(
                    queuedBlockId(payloadJson.string("blockId")),
                    date,
                ).execute()
                OperationType.RETCON -> {
                    val blockId = payloadJson.string("blockId")
                    val completedAt = payloadJson.nullableString("completedAt")
                    // This warning fires only when the key is present with a JSON null value. An
                    // absent key passes silently, and an object or array value throws from
                    // jsonPrimitive before this check is reached.
                    if (completedAt == null && payloadJson.containsKey("completedAt")) {
                        logger.warn(TAG, "RETCON payload has 'completedAt' key but value not readable for blockId=$blockId")
                    }
                    api.retconHabitById(
                        queuedBlockId(blockId),
                        completedAt,
                        date,
                    ).execute()
                }
                OperationType.UNDO_RETCON -> api.undoRetconHabitById(
                    queuedBlockId(payloadJson.string("blockId")),
                    date,
                ).execute()
                OperationType.COMPLETE_BLOCK -> api.completeBlockById(
                    queuedBlockId(payloadJson.string("blockId")),
                    date,
                ).execute()
                OperationType.UNDO_COMPLETE_BLOCK -> api.undoCompleteBlockById(
                    queuedBlockId(payloadJson.string("blockId")),
                    date,
                ).execute()
                OperationType.RETCON_BLOCK -> {
                    val blockId = payloadJson.string("blockId")
                    val completedAt = payloadJson.nullableString("completedAt")
                    if (completedAt == null && payloadJson.containsKey("completedAt")) {
                        logger.warn(TAG, "RETCON_BLOCK payload has 'completedAt' key but value not readable for blockId=$blockId")
                    }
                    // Logs only the resolved id, timestamp and date, never the raw payload.
                    logger.debug(TAG, "RETCON_BLOCK blockId=$blockId completedAt=$completedAt date=$date")
                    api.retconBlockById(
                        queuedBlockId(blockId),
                        completedAt,
                        date,
                    ).execute()
                }
                OperationType.UNDO_RETCON_BLOCK -> api.undoRetconBlockById(
                    queuedBlockId(payloadJson.string("blockId")),
                    date,
                ).execute()
                OperationType.CYCLE_BLOCK_LOAD -> api.cycleBlockLoadById(
                    queuedBlockId(payloadJson.string("blockId")),
                    BlockLoadRequest(payloadJson.string("load")),
                    date,
                ).execute()
                OperationType.EDIT_WAYPOINT -> api.editWaypointById(
                    queuedBlockId(payloadJson.string("blockId")),
                    WaypointEditRequest(payloadJson.string("text")),
                    date,
                ).execute()
                OperationType.DELETE_WAYPOINT -> api.deleteWaypointById(
                    queuedBlockId(payloadJson.string("blockId")),
                    date,
                ).execute()
                // Every field goes through a nullable accessor, so an absent key and an explicit
                // JSON null both reach BlockEditRequest as null. The tristate fields used for
                // tasks and habit definitions keep those two cases apart.
                OperationType.EDIT_BLOCK -> api.editBlockById(
                    queuedBlockId(payloadJson.string("blockId")),
                    BlockEditRequest(
                        label = payloadJson.nullableString("label"),
                        blockType = payloadJson.nullableString("blockType"),
                        startAt = payloadJson.nullableString("startAt"),
                        durationMin = payloadJson.nullableInt("durationMin"),
                        load = payloadJson.nullableString("load"),
                        description = payloadJson.nullableString("description"),
                        travel = payloadJson.nullableBoolean("travel"),
                    ),
                    date,
                ).execute()
                // The payload must still parse as a JSON object at the top of the try, even though
                // this branch decodes the raw string again as a BlockDefDto.
                OperationType.ADD_BLOCK -> {
                    // The whole ADD_BLOCK payload is a BlockDefDto, so decode it
                    // straight from the raw JSON string.
                    @OptIn(ExperimentalSerializationApi::class)
                    val block = wireJson.serializersModule.let {
                        wireJson.decodeFromString(
                            BlockDefDto.serializer(),
                            payload,
                        )
                    }
                    api.addBlock(block, date).execute()
                }
                // ── daily-ritual ops ──────────────────────────────────────────────────────────
                OperationType.EDIT_INTENTION -> api.editIntention(
                    IntentionUpdateRequest(payloadJson.string("text")),
                    date,
                ).execute()
                OperationType.SWITCH_MODE -> api.switchMode(
                    ModeSwitchRequest(payloadJson.string("mode")),
                    date,
                ).execute()
                // The "request" field holds the DailyCompleteRequest as a JSON-encoded string, so
                // string() yields its text and it is decoded a second time. If "request" is a
                // nested object instead, jsonPrimitive throws and the result is a
                // PermanentFailure.
                OperationType.SUBMIT_RITUAL -> {
                    val request = wireJson.decodeFromString(
                        DailyCompleteRequest.serializer(),
                        payloadJson.string("request"),
                    )
                    api.completeDailyRitual(request, date).execute()
                }
                // No payload fields are read here, but the payload must still be a JSON object for
                // the parse above to succeed.
                OperationType.RESET_RITUAL -> api.resetDaily(date).execute()
                // ── tasks ops ─────────────────────────────────────────────────────────
                OperationType.EDIT_TASK -> api.patchTask(
                    taskId = payloadJson.string("task_id"),
                    body = TaskPatchRequest(
                        title = payloadJson.nullableString("title"),
                        due = payloadJson.tristate("due"),
                        state = payloadJson.nullableString("state"),
                    ),
                ).execute()
                // Only title is required. A notes value that is absent, null or not an array reads
                // as null, while a non-primitive element inside the array throws.
                OperationType.ADD_TASK -> api.createTask(
                    TaskCreateRequest(
                        title = payloadJson.string("title"),
                        due = payloadJson.nullableString("due"),
                        notes = payloadJson.nullableStringList("notes"),
                    ),
                ).execute()
                // Both {"changes":[...]} and {"changes":"[...]"} decode to the same list.
                // elementOrJsonString parses the second form before it is decoded.
                OperationType.TRIAGE_TASKS -> {
                    // Payload is {"changes": [...]}; the list may also be stored as a JSON string.
                    val changes = wireJson.decodeFromJsonElement(
                        ListSerializer(TaskChangeDto.serializer()),
                        payloadJson.elementOrJsonString("changes"),
                    )
                    // On an error status body() is null, so unknownIds is empty and the warning
                    // can only fire on a successful triage.
                    val triageResp = api.triageTasks(TriageRequest(changes = changes)).execute()
                    // Warn when the server skipped one or more unknown task IDs.
                    val unknownIds = triageResp.body()?.unknownIds ?: emptyList()
                    if (unknownIds.isNotEmpty()) {
                        logger.warn(TAG, "TRIAGE_TASKS: server skipped ${unknownIds.size} unknown task id(s): $unknownIds")
                    }
                    // The triage response is handed back as the value of the when, so the usual
                    // success and error-status handling below applies to it too.
                    triageResp
                }
                // ── weekly-ritual ops ─────────────────────────────────────────────────────────
                OperationType.SUBMIT_WEEKLY -> api.submitWeeklyReflection(
                    WeeklyReflectRequest(
                        payloadJson.stringList("wins"),
                        payloadJson.stringList("friction"),
                        payloadJson.string("theme"),
                    ),
                ).execute()
                // ── habit-definition ops ─────────────────────────────────────────────────────
                OperationType.EDIT_HABIT_DEF -> api.editHabitDefinition(
                    name = payloadJson.string("name"),
                    body = HabitDefEditRequest(
                        freq = payloadJson.nullableString("freq"),
                        durationHint = payloadJson.tristate("durationHint"),
                        load = payloadJson.tristate("load"),
                        affinity = payloadJson.tristate("affinity"),
                    ),
                ).execute()
                // The create request uses plain nullable fields, so an absent key and JSON null
                // both become null. The edit branch above passes tristate raw elements that keep
                // them distinct.
                OperationType.ADD_HABIT_DEF -> api.addHabitDefinition(
                    HabitDefCreateRequest(
                        name = payloadJson.string("name"),
                        freq = payloadJson.string("freq"),
                        durationHint = payloadJson.nullableInt("durationHint"),
                        load = payloadJson.nullableString("load"),
                        affinity = payloadJson.nullableString("affinity"),
                    ),
                ).execute()
            }
            // Success — a WaypointsRebuildResponse body is passed on; any other body is dropped.
            if (response.isSuccessful) {
                // The safe cast gives null for a null body or for any other body type, so Success
                // never carries an unexpected type.
                return@withContext SyncOutcome.Success(response.body() as? WaypointsRebuildResponse)
            }
            // API call returned an error status — delegate to the shared mapper.
            // errorBody() is wrapped in its own try/catch because it can throw IOException
            // on malformed or truncated server responses.
            val responseCode = response.code()
            val responseErrorBody = try {
                // string() reads the whole error body at once. It is read only here, and the
                // resulting text is reused for both the log line and the mapper.
                response.errorBody()?.string()
            } catch (e: IOException) {
                // Error body unreadable — log at WARN, then fall back to the status-code-only mapping.
                logger.warn(TAG, "errorBody read failed for $operation: ${e.message}")
                // With no readable body, the mapper below works from the status code alone.
                null
            }
            // This Pair is the try's value only on the error-status path, and it feeds the
            // destructuring let below.
            responseCode to responseErrorBody
        } catch (e: IOException) {
            // Network-level failure — retryable.
            logger.error(TAG, "IO error executing $operation (retryable)", e)
            // A network failure has no status code, so the exception is logged and the outcome
            // carries no detail.
            return@withContext SyncOutcome.Retryable
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine's cancellation propagates instead of being
            // recorded as a failed operation. This catch must stay before catch (e: Exception),
            // which would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // Unexpected error — treat as permanent failure.
            logger.error(TAG, "Unrecoverable error executing $operation", e)
            // The user-facing text is fixed, and the exception detail goes only to the log.
            return@withContext SyncOutcome.PermanentFailure(operation, null, "Could not complete this action.", false)
        }.let { (responseCode, responseErrorBody) ->
            try {
                // Log every executor failure at WARN so the reason is visible in logcat.
                // Log code + body excerpt only — NOT the full serialized payload (which
                // may contain user text or internal IDs).
                if (responseErrorBody.isNullOrBlank()) {
                    logger.warn(TAG, "$operation failed: HTTP $responseCode")
                } else {
                    // take(200) keeps the log short. A 1,000-character body logs its first 200
                    // characters, while the full text still goes to fromHttpResponse.
                    logger.warn(TAG, "$operation failed: HTTP $responseCode — ${responseErrorBody.take(200)}")
                }
                // A null date is passed on as an empty string, because the mapper's date parameter
                // is non-null.
                SyncOutcome.fromHttpResponse(
                    operation = operation,
                    code = responseCode,
                    detail = responseErrorBody,
                    payloadJson = payload,
                    date = date ?: "",
                    logger = logger,
                )
            } catch (e: IOException) {
                // This second catch set guards the logging and the mapper call with the same
                // mapping as the main try: IOException to Retryable, cancellation rethrown,
                // anything else to PermanentFailure.
                logger.error(TAG, "IO error executing $operation (retryable)", e)
                SyncOutcome.Retryable
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error(TAG, "Unrecoverable error executing $operation", e)
                SyncOutcome.PermanentFailure(operation, null, "Could not complete this action.", false)
            }
        }
    }

    // ── JSON-object field accessors: a missing or wrong-typed key throws, which the
    // executor turns into a PermanentFailure ──
    private fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content
    /**
     * Reads the primitive's content as strictly "true" or "false", so a quoted "true" is accepted,
     * while content such as 1 throws.
     */
    private fun JsonObject.boolean(key: String): Boolean = getValue(key).jsonPrimitive.boolean
    // A field absent from the JSON object OR explicitly JSON `null` reads as null.
    private fun JsonObject.nullableString(key: String): String? =
        this[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content
    /**
     * A non-integer value reads as null rather than throwing; "42" gives 42, and "4.2" or "x" give
     * null.
     */
    private fun JsonObject.nullableInt(key: String): Int? =
        this[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content?.toIntOrNull()
    /**
     * Unlike nullableInt, a present value that is not a boolean throws rather than reading as
     * null.
     */
    private fun JsonObject.nullableBoolean(key: String): Boolean? =
        this[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.boolean
    // Returns the raw JsonElement for a key, keeping an explicit JSON null apart from an absent key.
    private fun JsonObject.tristate(key: String): JsonElement? = this[key]
    /**
     * A missing key throws from getValue, and a non-array value fails the cast. Either way the
     * operation ends as a PermanentFailure.
     */
    private fun JsonObject.stringList(key: String): List<String> = (getValue(key) as JsonArray).map { it.jsonPrimitive.content }
    // An absent, JSON-null or non-array key reads as null.
    private fun JsonObject.nullableStringList(key: String): List<String>? =
        (this[key] as? JsonArray)?.map { it.jsonPrimitive.content }
    // Returns the value for a key, parsing it as JSON first when it is stored as a string.
    private fun JsonObject.elementOrJsonString(key: String): JsonElement {
        val el = getValue(key)
        // Only a string primitive is re-parsed. A number or boolean primitive is returned as it is
        // and then fails the list decode in TRIAGE_TASKS.
        return if (el is JsonPrimitive && el.isString) wireJson.parseToJsonElement(el.content) else el
    }
}
