package me.raltatia.dojo2core.ui.theme

import androidx.compose.ui.graphics.lerp
import java.time.LocalDate
import java.time.MonthDay
import java.time.temporal.ChronoUnit

/**
 * Because the window check below uses `1 until 3`, only the two days before a boundary blend, and
 * fraction never reaches 1.
 */
private const val CROSSFADE_WINDOW_DAYS = 3

/**
 * Resolves the [TransitionInfo] for [date].
 *
 * In the last days before the next [SeasonalPeriod] boundary the period ramps linearly
 * towards the incoming period (`fraction` climbs towards 1 as the boundary nears). Outside
 * that window the date rests in its own period with `fraction == 0`.
 */
fun transitionInfo(date: LocalDate): TransitionInfo {
    val currentPeriod = periodForDate(date)
    val nextPeriod = findNextPeriod(currentPeriod)
    val nextBoundaryDate = resolveNextBoundaryDate(date, nextPeriod.startDate)
    val daysUntilBoundary = ChronoUnit.DAYS.between(date, nextBoundaryDate).toInt()

    // daysUntilBoundary is always at least 1, since the boundary is resolved strictly after date.
    // Allowing 3 would give fraction 0 with distinct periods, which TransitionInfo rejects.
    return if (daysUntilBoundary in 1 until CROSSFADE_WINDOW_DAYS) {
        val fraction = (CROSSFADE_WINDOW_DAYS - daysUntilBoundary) / CROSSFADE_WINDOW_DAYS.toFloat()
        TransitionInfo(outgoing = currentPeriod, incoming = nextPeriod, fraction = fraction)
    } else {
        TransitionInfo(outgoing = currentPeriod, incoming = currentPeriod, fraction = 0f)
    }
}

/** The period that follows [current], wrapping after the last entry. */
private fun findNextPeriod(current: SeasonalPeriod): SeasonalPeriod {
    val entries = SeasonalPeriod.entries
    // The modulo wraps the last entry back to the first. This relies on declaration order matching
    // the calendar.
    return entries[(entries.indexOf(current) + 1) % entries.size]
}

/**
 * Resolves the period [boundary] to its next occurrence strictly after [referenceDate].
 * A boundary that has already passed this year (e.g. HIGH_SUMMER -> LATE_SUMMER) lands in
 * the *following* year, keeping the crossfade window contiguous across the year wrap.
 */
private fun resolveNextBoundaryDate(referenceDate: LocalDate, boundary: MonthDay): LocalDate {
    val sameYear = boundary.atYear(referenceDate.year)
    // The same-year date must be strictly after referenceDate. On December 31 with a January 1
    // boundary, the next year's date is used, giving 1 day.
    return if (sameYear.isAfter(referenceDate)) sameYear else boundary.atYear(referenceDate.year + 1)
}

/**
 * Linearly blends every color of this palette towards [other] by [fraction] in [0, 1]
 * (`0` = this palette as-is, `1` = [other]).
 */
fun SeasonalPalette.lerp(other: SeasonalPalette, fraction: Float): SeasonalPalette {
    // This accepts 1, unlike TransitionInfo, so a fully incoming palette can still be produced.
    require(fraction in 0f..1f) { "SeasonalPalette.lerp fraction must be within [0, 1] but was $fraction" }
    return SeasonalPalette(
        primary = lerp(primary, other.primary, fraction),
        secondary = lerp(secondary, other.secondary, fraction),
        accent = lerp(accent, other.accent, fraction),
        backgroundGradientStart = lerp(backgroundGradientStart, other.backgroundGradientStart, fraction),
        backgroundGradientEnd = lerp(backgroundGradientEnd, other.backgroundGradientEnd, fraction),
        darkBackgroundGradientStart = lerp(darkBackgroundGradientStart, other.darkBackgroundGradientStart, fraction),
        darkBackgroundGradientEnd = lerp(darkBackgroundGradientEnd, other.darkBackgroundGradientEnd, fraction),
        textLight = lerp(textLight, other.textLight, fraction),
        textDark = lerp(textDark, other.textDark, fraction),
    )
}
