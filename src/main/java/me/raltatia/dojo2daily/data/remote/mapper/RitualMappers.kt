package me.raltatia.dojo2daily.data.remote.mapper

import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonPrimitive
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.remote.dto.BlockDefDto
import me.raltatia.dojo2daily.data.remote.dto.DailyCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitDefinitionDto
import me.raltatia.dojo2daily.data.remote.dto.HabitDefinitionsResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitInfoDto
import me.raltatia.dojo2daily.data.remote.dto.HabitUrgencyDto
import me.raltatia.dojo2daily.data.remote.dto.KagamiCheckinDto
import me.raltatia.dojo2daily.data.remote.dto.KagamiCheckinResponseDto
import me.raltatia.dojo2daily.data.remote.dto.SweepResponse
import me.raltatia.dojo2daily.data.remote.dto.TaskChangeDto
import me.raltatia.dojo2daily.data.remote.dto.TaskDueDto
import me.raltatia.dojo2daily.data.remote.dto.WaypointDto
import me.raltatia.dojo2daily.data.remote.dto.WaypointWarningDto
import me.raltatia.dojo2daily.data.remote.dto.WaypointsRebuildResponse
import me.raltatia.dojo2daily.data.remote.dto.isAbsentOnWire
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.label.isValidBlockId
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.HabitDefinition
import me.raltatia.dojo2daily.domain.model.HabitInfo
import me.raltatia.dojo2daily.domain.model.HabitUrgency
import me.raltatia.dojo2daily.domain.model.KagamiCheckin
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.model.SweepOutcome
import me.raltatia.dojo2daily.domain.model.TaskDue
import me.raltatia.dojo2daily.domain.model.Warning
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock
import me.raltatia.dojo2daily.domain.repository.TaskTriageChange

/*
 * Plain mapper functions — DTO ↔ domain. Only structural brokenness (an
 * unparseable daily-prep `date`) throws [WireMappingException]; lenient
 * fields that don't map are degraded and warn-logged instead.
 */

/** Upper bound for a sane `day_offset`: roughly ten years, in days.
 *  Out-of-range offsets degrade to 0. */
private const val MAX_SANE_DAY_OFFSET = 3650

/** Log tag for every log line these mappers emit. */
private const val TAG = "RitualMappers"

/** `DailyPrepResponse` → [DailyPrep]. An unparseable `date` is logged and
 *  rethrown as [WireMappingException]; an unknown `day_mode` is warn-logged
 *  through [DayMode.fromWire]. */
fun DailyPrepResponse.toDomain(logger: DojoLogger = DojoLogger.default): DailyPrep {
    // LocalDate.parse uses the ISO yyyy-MM-dd form, so a full timestamp or a slash-separated date
    // also lands in the catch below.
    val parsedDate = try {
        LocalDate.parse(date)
    } catch (e: DateTimeParseException) {
        // A date can't be defaulted: log, then throw a typed error.
        logger.error(TAG, "Unparseable date '$date' in daily prep — response unusable", e)
        // The parse exception is kept as the cause, so callers can still see why the date failed.
        throw WireMappingException("Unparseable date in daily prep: '$date'", e)
    }
    // Everything past the date degrades instead of throwing. A null kagami and an unusable one
    // both come out as null here.
    return DailyPrep(
        date = parsedDate,
        dailyNoteExists = dailyNoteExists,
        yesterdayIntent = yesterdayIntent,
        tasksDue = tasksDue.map { it.toDomain() },
        habits = habits.map { it.toDomain(logger) },
        kagami = kagami?.toDomainOrNull(logger),
        dayMode = dayMode?.let { DayMode.fromWire(it) { unknown -> logger.warn(TAG, "Unknown day_mode '$unknown' — treating as unset") } },
        waypoints = waypoints.map { it.toDomain(logger) },
        burnRate = burnRate,
        intention = intention,
        selectedHabits = selectedHabits,
        warnings = warnings.map { it.toDomain() },
        frozenSchedule = frozenSchedule,
    )
}

/** `WaypointDto` → [Waypoint]. A malformed `block_id` is wrapped anyway but
 *  warn-logged. A block with no `block_id` carries [Waypoint.blockId] = null
 *  and is warn-logged (controls degraded). An out-of-range `day_offset`
 *  degrades to 0. A meal waypoint without `meal_tag` is warn-logged as
 *  likely version skew. */
fun WaypointDto.toDomain(logger: DojoLogger = DojoLogger.default): Waypoint {
    // The validity check only logs. A malformed id is still wrapped and passed on, and only a null
    // id stays null.
    val blockId = blockId?.also { rawId ->
        if (!isValidBlockId(rawId)) logger.warn(TAG, "Waypoint '$label' carries malformed block id '$rawId' — wrapping anyway")
    }?.let { BlockId(it) }
    // Out-of-range day_offset must not corrupt times: degrade to 0.
    val safeDayOffset = if (dayOffset !in 0..MAX_SANE_DAY_OFFSET) {
        // The range is inclusive: 0 and 3650 are kept, while -1 or 3651 become 0.
        logger.warn(TAG, "Waypoint '$label' carries out-of-range day_offset=$dayOffset — treating as 0")
        0
    } else {
        dayOffset
    }
    return Waypoint(
        label = label,
        start = start,
        dayOffset = safeDayOffset,
        durationMin = durationMin,
        adjustedDurationMin = adjustedDurationMin,
        load = load,
        completed = completed,
        actualMin = actualMin,
        type = type,
        anchor = anchor,
        isMeal = isMeal,
        mealTag = mealTag,
        isWorkout = isWorkout,
        retcon = retcon,
        blockId = blockId,
        blockType = blockType,
        description = description,
        travel = travel,
        taskRef = taskRef,
    ).also { waypoint ->
        if (waypoint.isBlock() && blockId == null) {
            // This runs on the built Waypoint because isBlock is read from it. A null blockId here
            // means the wire sent none; a malformed id was already wrapped above and does not
            // trigger this.
            logger.warn(TAG, "Block waypoint '$label' has no block id — backfill pending, controls degraded")
        }
        // A meal without a meal_tag points at an older vault.
        if (isMeal == true && mealTag == null) {
            // isMeal is nullable: only an explicit true is checked, and null or false skip the
            // warning.
            logger.warn(TAG, "Meal waypoint '$label' has no meal_tag — likely version skew (vault older than dojo c70bfe0e); suggestion affinity degraded")
        }
    }
}

/** `HabitInfoDto` → [HabitInfo]. A `blockId` that fails [isValidBlockId] or
 *  is missing is still wrapped (a missing one as `degraded-<name>`) and
 *  warn-logged — controls degraded. */
fun HabitInfoDto.toDomain(logger: DojoLogger = DojoLogger.default): HabitInfo =
    HabitInfo(
        name = name,
        blockId = blockId?.takeIf { isValidBlockId(it) }
            ?.let(::BlockId)
            ?: BlockId(blockId ?: "degraded-$name").also { logger.warn(TAG, "habit '$name' has missing/invalid block_id '$blockId' — controls degraded") },
        completed = completed,
        target = target,
        urgency = urgency.toDomain(),
        freq = freq,
        group = group,
        lift = lift,
        role = role,
        ticked = ticked,
        affinity = affinity,
        durationHint = durationHint,
        load = load,
        afterConstraint = afterConstraint,
        beforeConstraint = beforeConstraint,
        preRitual = preRitual,
    )

/** Wire urgency tier → the typed [HabitUrgency] enum. */
fun HabitUrgencyDto.toDomain(): HabitUrgency = when (this) {
    // The when has no else branch, so a new HabitUrgencyDto constant stops compiling here instead
    // of being mapped silently.
    HabitUrgencyDto.NEEDED -> HabitUrgency.NEEDED
    HabitUrgencyDto.TIGHT -> HabitUrgency.TIGHT
    HabitUrgencyDto.OPTIONAL -> HabitUrgency.OPTIONAL
}

/**
 * Wire [KagamiCheckinResponseDto] → domain [KagamiCheckin]. Returns `null`
 * (warn-logged, the day is treated as not checked in) when `sleep_quality`
 * or `sleep_hours` is missing. A `pain`/`energy` value that is present on the
 * wire but didn't decode is dropped and warn-logged; the check-in still
 * carries its essentials.
 */
fun KagamiCheckinResponseDto.toDomainOrNull(logger: DojoLogger = DojoLogger.default): KagamiCheckin? {
    val dto = this
    // A missing sleep_quality or sleep_hours discards the whole check-in, so a day with a partial
    // check-in reads the same as one with none. Both raw values are logged so the log shows which
    // field failed.
    val quality = dto.sleepQuality ?: return run {
        logger.warn(TAG, "Kagami check-in in daily prep is unusable (sleep_quality=${dto.sleepQualityRaw}, sleep_hours=${dto.sleepHoursRaw}) — treating the day as not checked in")
        null
    }
    // Same message as the sleep_quality branch, so one log search covers either missing field.
    val hours = dto.sleepHours ?: return run {
        logger.warn(TAG, "Kagami check-in in daily prep is unusable (sleep_quality=${dto.sleepQualityRaw}, sleep_hours=${dto.sleepHoursRaw}) — treating the day as not checked in")
        null
    }
    // An absent field is normal and stays silent. Only a value that was sent but didn't decode is
    // logged, and the check-in is still kept, with that field left null.
    if (!dto.painRaw.isAbsentOnWire() && dto.pain == null) {
        logger.warn(TAG, "Kagami pain value ${dto.painRaw} is not an integer — dropping the field")
    }
    // Same rule as pain: log only when energy was sent but didn't decode.
    if (!dto.energyRaw.isAbsentOnWire() && dto.energy == null) {
        logger.warn(TAG, "Kagami energy value ${dto.energyRaw} is not a string — dropping the field")
    }
    return KagamiCheckin(
        sleepQuality = quality,
        sleepHours = hours.toDouble(),
        pain = dto.pain,
        energy = dto.energy,
    )
}

/** `WaypointWarningDto` → [Warning]. Straight pass-through. */
fun WaypointWarningDto.toDomain(): Warning =
    Warning(
        index = index,
        message = message,
        suggestion = suggestion,
        suggestedStart = suggestedStart,
        kind = kind,
    )

/** `TaskDueDto` → [TaskDue]. Straight field map. */
fun TaskDueDto.toDomain(): TaskDue =
    TaskDue(task = task, role = role, due = due, id = id, daysOverdue = daysOverdue)

/** `HabitDefinitionDto` → [HabitDefinition]. */
fun HabitDefinitionDto.toDomain(): HabitDefinition =
    HabitDefinition(
        name = name,
        freq = freq,
        target = target,
        durationHint = durationHint,
        load = load,
        affinity = affinity,
        retired = retired,
    )

/** [HabitDefinitionsResponse] envelope → its definitions as domain
 *  [HabitDefinition]s (the wrapper is dropped). */
fun HabitDefinitionsResponse.toDomain(): List<HabitDefinition> =
    definitions.map { it.toDomain() }

/** Sweep response → [SweepOutcome]. Straight field map. */
fun SweepResponse.toDomain(): SweepOutcome = SweepOutcome(
    swept = swept,
    deduped = deduped,
    archived = archived,
    idsAssigned = idsAssigned,
    filesTouched = filesTouched,
    ea = ea,
)

/**
 * [WaypointsRebuildResponse] → [RebuildResult]. A malformed completed block id
 * is wrapped anyway and warn-logged; each waypoint row is mapped through
 * [WaypointDto.toDomain].
 */
fun WaypointsRebuildResponse.toDomain(
    logger: DojoLogger = DojoLogger.default,
): RebuildResult = RebuildResult(
    burnRate = burnRate,
    completedBlockIds = completedBlockIds.map { rawId ->
        if (!isValidBlockId(rawId)) {
            // Each malformed id gets its own log line. The list keeps its length and order, since
            // no id is dropped.
            logger.warn(TAG, "completed_block_ids carries malformed id '$rawId' — wrapping anyway")
        }
        BlockId(rawId)
    },
    waypoints = waypoints.map { it.toDomain(logger) },
    warnings = warnings.map { it.toDomain() },
)

/** [RitualSubmission] → `DailyCompleteRequest` DTO. `dayMode` collapses back
 *  onto its wire `String`. */
fun RitualSubmission.toDto(): DailyCompleteRequest = DailyCompleteRequest(
    dayMode = dayMode?.wireValue,
    kagami = kagami?.toDto(),
    intention = intention,
    selectedHabits = selectedHabits,
    blocks = blocks.map { it.toDto() },
)

/** Domain [KagamiCheckin] → wire [KagamiCheckinDto]. Straight field map. */
fun KagamiCheckin.toDto(): KagamiCheckinDto = KagamiCheckinDto(
    sleepQuality = sleepQuality,
    sleepHours = sleepHours,
    pain = pain,
    energy = energy,
)

/** Domain [TaskDue] → wire [TaskDueDto]. Straight field map — the same shape
 *  as [toDomain] read in reverse. */
fun TaskDue.toDto(): TaskDueDto = TaskDueDto(
    task = task,
    role = role,
    due = due,
    id = id,
    daysOverdue = daysOverdue,
)

/** Domain [TaskTriageChange] → wire [TaskChangeDto]. `due` goes out as an
 *  ISO date string primitive. */
fun TaskTriageChange.toDto(): TaskChangeDto = TaskChangeDto(
    id = id,
    due = due?.let { JsonPrimitive(it.toString()) },
    state = state,
    role = role,
    section = section,
)

/** Domain [BlockDef] → the [BlockDefDto] wire block nested in [DailyCompleteRequest].
 *  The `"timebox"` value of [BlockDef.blockType] goes out as a null `block_type`. */
fun BlockDef.toDto(): BlockDefDto = BlockDefDto(
    activity = label,
    load = load,
    durationMin = durationMin,
    campaign = campaign,
    mission = mission,
    startAt = startAt,
    blockId = blockId.value,
    blockType = if (blockType == "timebox") null else blockType,
    description = description,
    travel = travel,
    taskRef = taskRef,
)
