package me.raltatia.dojo2daily.ui.daily

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import me.raltatia.dojo2core.kernel.log.DojoLogger

/**
 * Watches for midnight and rolls the daily checklist forward to the new day by calling
 * [onRollover] with the new date, then tracks that new date.
 *
 * If the user is past midnight but the previous day's schedule hasn't ended yet, the rollover is
 * suppressed: the viewed day stays until the schedule ends. The check happens against
 * [scheduleEndMinutes]; when it (or [startDate]) is null there is no suppression and the normal
 * midnight rollover decides.
 *
 * The rollover is re-evaluated on every `ON_RESUME` and by a coroutine that wakes at the next
 * local midnight (or, while suppressed, at the schedule end if that comes first).
 */
@Composable
fun MidnightRollover(
    /** The day currently shown. */
    viewedDate: LocalDate,
    /** Returns the current local date; read on resume and on every timed evaluation. */
    clock: () -> LocalDate,
    /** Called with the new date when a rollover happens. */
    onRollover: (LocalDate) -> Unit,
    /** End of the current schedule in minutes since [startDate]'s midnight, or null when unset
     * (then the rollover is never suppressed). */
    scheduleEndMinutes: Int? = null,
    /** The calendar day [scheduleEndMinutes] is counted from. Null disables suppression. */
    startDate: LocalDate? = null,
    /** Current wall-clock time; injectable for tests. */
    clockNow: () -> LocalTime = { LocalTime.now() },
    logger: DojoLogger = DojoLogger.default,
) {
    // The effects below outlive recompositions, so they read the latest lambdas and values through
    // these holders without being restarted.
    val todayReader = rememberUpdatedState(clock)
    val nowReader = rememberUpdatedState(clockNow)
    val rollover = rememberUpdatedState(onRollover)
    val currentViewed = rememberUpdatedState(viewedDate)
    val scheduleEnd = rememberUpdatedState(scheduleEndMinutes)
    val start = rememberUpdatedState(startDate)
    /**
     * The date rollovers are detected against — deliberately separate from [viewedDate] so a
     * deliberate view of an older date is never yanked forward. It is initialised to [clock] on
     * first composition and updated only when a rollover fires.
     */
    val trackedToday = remember { mutableStateOf(todayReader.value()) }
    /**
     * True while a detected rollover is being held back because the schedule is still running.
     * Every re-evaluation recomputes it.
     */
    val suppressedBySchedule = remember { mutableStateOf(false) }

    // Re-check on every resume, so opening the app after midnight snaps forward.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        reevaluate(
            logger = logger,
            today = todayReader.value,
            startDate = start.value,
            scheduleEndMinutes = scheduleEnd.value,
            now = nowReader.value,
            viewedDate = currentViewed.value,
            trackedToday = trackedToday,
            onRollover = rollover.value,
            suppressedBySchedule = suppressedBySchedule,
        )
    }
    // Keyed on the tracked day, so a rollover restarts this loop and the next wait is computed
    // from the new day; a change in suppression alone does not restart it and is only picked up on
    // the next pass.
    LaunchedEffect(trackedToday.value) {
        while (true) {
            // Date and time are read separately from the two clocks and joined here to measure the
            // delay.
            val nowDateTime = LocalDateTime.of(todayReader.value(), nowReader.value())
            val delayMillis = nextEvaluationDelayMillis(
                afterSuppressedRollover = suppressedBySchedule.value,
                startDate = start.value,
                scheduleEndMinutes = scheduleEnd.value,
                now = nowDateTime,
            )
            delay(delayMillis)
            reevaluate(
                logger = logger,
                today = todayReader.value,
                startDate = start.value,
                scheduleEndMinutes = scheduleEnd.value,
                now = nowReader.value,
                viewedDate = currentViewed.value,
                trackedToday = trackedToday,
                onRollover = rollover.value,
                suppressedBySchedule = suppressedBySchedule,
            )
        }
    }
}

/** Minutes per day. */
private const val MINUTES_PER_DAY = 1440
private const val TAG = "MidnightRollover"

/**
 * Re-evaluates the rollover decision ([rolloverTarget]) for the current calendar day. A non-null
 * target fires [onRollover], tracks the new day and clears suppression; otherwise
 * [suppressedBySchedule] is set iff a schedule guard is holding back a day change on the tracked day.
 */
private fun reevaluate(
    logger: DojoLogger,
    today: () -> LocalDate,
    startDate: LocalDate?,
    scheduleEndMinutes: Int?,
    now: () -> LocalTime,
    viewedDate: LocalDate,
    trackedToday: MutableState<LocalDate>,
    onRollover: (LocalDate) -> Unit,
    suppressedBySchedule: MutableState<Boolean>,
) {
    val newToday = today()
    /** The schedule end only counts when the day it is measured from is known. */
    val guardStart = if (startDate != null) scheduleEndMinutes else null
    val clockMinutes = if (guardStart != null) {
        val clock = now()
        val daysSince = ChronoUnit.DAYS.between(startDate, newToday).toInt()
        // Minutes counted from midnight of startDate; seconds are dropped. Example: startDate
        // Monday, now Tuesday 01:30 gives 1 * 1440 + 90 = 1530, so a schedule end of 1560 (Tuesday
        // 02:00) still holds the rollover back.
        daysSince * MINUTES_PER_DAY + clock.hour * 60 + clock.minute
    } else {
        // Never compared: with no guard, rolloverTarget returns before it reads clockMinutes.
        0
    }
    val rollTo = rolloverTarget(viewedDate, trackedToday.value, newToday, guardStart, clockMinutes)
    if (rollTo != null) {
        onRollover(rollTo)
        // Track the rolled-to date, not whatever was viewed, and lift any prior suppression.
        trackedToday.value = newToday
        suppressedBySchedule.value = false
    } else {
        /** Suppression applies iff a schedule guard is active, the day has changed, and the user
         * is still viewing the tracked day. */
        val overstaying = guardStart != null && newToday != trackedToday.value && viewedDate == trackedToday.value
        if (overstaying) {
            logger.info(
                TAG,
                "Midnight rollover suppressed for ${trackedToday.value}: schedule still running past midnight " +
                    "(clockMinutes=$clockMinutes, scheduleEnd=$guardStart)",
            )
        }
        // Recomputed on every pass, so it falls back to false once the day is unchanged or the
        // user navigates away.
        suppressedBySchedule.value = overstaying
    }
}

/**
 * The calendar date to roll to, or `null` if a rollover should not happen:
 *
 * - `newToday == trackedToday` (no day change) → `null`.
 * - `viewedDate != trackedToday` (user navigated away) → `null`.
 * - Otherwise:
 *   - `scheduleEndMinutes == null` → `newToday`.
 *   - `scheduleEndMinutes != null` → `newToday` iff `clockMinutes >= scheduleEndMinutes`, else `null`.
 */
fun rolloverTarget(
    viewedDate: LocalDate,
    trackedToday: LocalDate,
    newToday: LocalDate,
    scheduleEndMinutes: Int? = null,
    clockMinutes: Int = 0,
): LocalDate? = when {
    newToday == trackedToday -> null
    // A user looking at another day is never moved, even across midnight.
    viewedDate != trackedToday -> null
    scheduleEndMinutes == null -> newToday
    // Inclusive: the rollover fires in the schedule's end minute itself.
    clockMinutes >= scheduleEndMinutes -> newToday
    else -> null
}

/**
 * When to run the next rollover evaluation. Without a suppressed rollover, the next local midnight.
 *
 * While a rollover is suppressed by a schedule, the evaluation also wakes at the schedule end so
 * the held-back rollover happens then; midnight remains the backstop.
 *
 * Never returns < 1ms (avoids a busy loop when already past a boundary).
 */
fun nextEvaluationDelayMillis(
    afterSuppressedRollover: Boolean,
    startDate: LocalDate?,
    scheduleEndMinutes: Int?,
    now: LocalDateTime,
): Long {
    val untilMidnight = millisUntilNextMidnight(now)
    if (!afterSuppressedRollover || startDate == null || scheduleEndMinutes == null) {
        return untilMidnight
    }
    val clockEnd = startDate.atStartOfDay().plusMinutes(scheduleEndMinutes.toLong())
    // Example: startDate Monday, end 1560 and now Tuesday 01:30 gives 30 minutes, or 1,800,000 ms.
    val untilScheduleEnd = Duration.between(now, clockEnd).toMillis()
    // Once the end has passed, evaluate again almost at once instead of waiting until midnight.
    if (untilScheduleEnd <= 0L) return 1L
    return minOf(untilMidnight, untilScheduleEnd)
}

/** Milliseconds from [now] (local date-time) to the next local midnight (start of next day). */
fun millisUntilNextMidnight(now: LocalDateTime): Long {
    val nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay()
    // Just before midnight the gap can truncate to 0 ms; the floor of 1 keeps delay from returning
    // at once in a tight loop.
    return Duration.between(now, nextMidnight).toMillis().coerceAtLeast(1L)
}
