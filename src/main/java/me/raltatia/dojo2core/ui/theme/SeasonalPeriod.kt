/*
 * Maps each calendar month to one of eight seasonal periods, each carrying a palette and a mood,
 * and finds the period for a given date. periodForDate scans the entries in declaration order and
 * returns the first one whose months include the date's month. The months cover all twelve, each
 * exactly once, so the lookup never finds no match and never finds two. The declaration order is
 * the calendar order because transitionInfo treats the next entry as the next period, and takes
 * that entry's startDate as the boundary it cross-fades towards. Each id equals the entry's
 * position plus one.
 */
package me.raltatia.dojo2core.ui.theme

import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.Month
import java.time.MonthDay

/**
 * The eight seasonal periods that drive the adaptive theming.
 *
 * Each period covers one or two calendar months and carries its own palette and mood.
 * Within a period the theme is static (resting state); cross-fading between adjacent
 * periods near a boundary is handled separately, so this file stays a pure
 * "month -> palette" table.
 */
enum class SeasonalPeriod(
    val id: Int,
    val displayName: String,
    /** Months the period spans, in calendar order. */
    val months: List<Month>,
    val palette: SeasonalPalette,
    val mood: String,
) {
    /**
     * Takes over from HIGH_SUMMER across the year wrap, with a boundary on January 1 of the
     * following year. On December 30 that boundary is 2 days away, giving fraction (3 - 2) / 3 =
     * 1/3. On December 31 it is 1 day away, giving 2/3.
     */
    LATE_SUMMER(
        id = 1,
        displayName = "Late Summer",
        months = listOf(Month.JANUARY, Month.FEBRUARY),
        palette = SeasonalPalette(
            primary = Color(0xFFE8D5B7),
            secondary = Color(0xFF1A5276),
            accent = Color(0xFFC0392B),
            backgroundGradientStart = Color(0xFFF5E6C8),
            backgroundGradientEnd = Color(0xFFFFFDF8),
            darkBackgroundGradientStart = Color(0xFF0D1B2A),
            darkBackgroundGradientEnd = Color(0xFF1B2838),
            textLight = Color(0xFF1A1A1A),
            textDark = Color(0xFFE8E8E8),
        ),
        mood = "Languid warmth, long evenings, cicadas",
    ),
    /**
     * The boundary falls on March 1. In a non-leap year, February 28 is 1 day before it and blends
     * LATE_SUMMER towards this period at 2/3. In a leap year, February 28 is 2 days before it and
     * blends at only 1/3.
     */
    EARLY_AUTUMN(
        id = 2,
        displayName = "Early Autumn",
        months = listOf(Month.MARCH),
        palette = SeasonalPalette(
            primary = Color(0xFFD4A253),
            secondary = Color(0xFF4A7C59),
            accent = Color(0xFF7D3C58),
            backgroundGradientStart = Color(0xFFF0DFC0),
            backgroundGradientEnd = Color(0xFFFFF8EE),
            darkBackgroundGradientStart = Color(0xFF1A1209),
            darkBackgroundGradientEnd = Color(0xFF2C1E0F),
            textLight = Color(0xFF1A1A1A),
            textDark = Color(0xFFE8E8E8),
        ),
        mood = "Golden light, first cool mornings",
    ),
    /**
     * Both April and May dates resolve here, and startDate takes April 1 from the first listed
     * month. On March 30 the boundary is 2 days away, so EARLY_AUTUMN blends towards this period
     * at 1/3.
     */
    LATE_AUTUMN(
        id = 3,
        displayName = "Late Autumn",
        months = listOf(Month.APRIL, Month.MAY),
        palette = SeasonalPalette(
            primary = Color(0xFF5B7B9A),
            secondary = Color(0xFFC5CED6),
            accent = Color(0xFFD35400),
            backgroundGradientStart = Color(0xFFD0D8E0),
            backgroundGradientEnd = Color(0xFFECEEF0),
            darkBackgroundGradientStart = Color(0xFF0F1923),
            darkBackgroundGradientEnd = Color(0xFF162029),
            textLight = Color(0xFF1A1A1A),
            textDark = Color(0xFFE8E8E8),
        ),
        mood = "Mist and decay, quiet withdrawal",
    ),
    /**
     * A single-month period, so it rests for only the days of June outside the window before the
     * next boundary. May 31 is 1 day before June 1 and blends at 2/3.
     */
    MID_WINTER(
        id = 4,
        displayName = "Mid Winter",
        months = listOf(Month.JUNE),
        palette = SeasonalPalette(
            primary = Color(0xFF6C7A89),
            secondary = Color(0xFF7D8B75),
            accent = Color(0xFFB8860B),
            backgroundGradientStart = Color(0xFFC8CCD0),
            backgroundGradientEnd = Color(0xFFE8E4DF),
            darkBackgroundGradientStart = Color(0xFF141414),
            darkBackgroundGradientEnd = Color(0xFF1A1F1A),
            textLight = Color(0xFF1A1A1A),
            textDark = Color(0xFFE8E8E8),
        ),
        mood = "Shortest days, still resilience",
    ),
    /**
     * The only entry whose textDark differs from the value shared by the others. August dates also
     * land here, and its outgoing crossfade targets SPRING_THAW on September 1.
     */
    DEEP_WINTER(
        id = 5,
        displayName = "Deep Winter",
        months = listOf(Month.JULY, Month.AUGUST),
        palette = SeasonalPalette(
            primary = Color(0xFFC97B1A),
            secondary = Color(0xFF2C2C2C),
            accent = Color(0xFFA8D8EA),
            backgroundGradientStart = Color(0xFF4A4540),
            backgroundGradientEnd = Color(0xFF3A3530),
            darkBackgroundGradientStart = Color(0xFF0A0A0A),
            darkBackgroundGradientEnd = Color(0xFF1A1008),
            textLight = Color(0xFF1A1A1A),
            textDark = Color(0xFFF2EAE0),
        ),
        mood = "Deepest dark, candlelit warmth",
    ),
    /**
     * The boundary falls on September 1. August 30 and 31 blend DEEP_WINTER towards this period at
     * 1/3 and 2/3.
     */
    SPRING_THAW(
        id = 6,
        displayName = "Spring Thaw",
        months = listOf(Month.SEPTEMBER),
        palette = SeasonalPalette(
            primary = Color(0xFFF0F0E8),
            secondary = Color(0xFF7FB069),
            accent = Color(0xFF7EC8E3),
            backgroundGradientStart = Color(0xFFEFF0E8),
            backgroundGradientEnd = Color(0xFFE8F0E5),
            darkBackgroundGradientStart = Color(0xFF0D1A0D),
            darkBackgroundGradientEnd = Color(0xFF0F1F1A),
            textLight = Color(0xFF1A1A1A),
            textDark = Color(0xFFE8E8E8),
        ),
        mood = "First buds, lengthening light",
    ),
    /**
     * On November 29 the December 1 boundary is 2 days away, giving a 1/3 blend towards
     * HIGH_SUMMER. November 30 gives 2/3.
     */
    SPRING_PROPER(
        id = 7,
        displayName = "Spring Proper",
        months = listOf(Month.OCTOBER, Month.NOVEMBER),
        palette = SeasonalPalette(
            primary = Color(0xFFF4B8C1),
            secondary = Color(0xFF3A7D44),
            accent = Color(0xFF8E44AD),
            backgroundGradientStart = Color(0xFFFDE8EC),
            backgroundGradientEnd = Color(0xFFF0FAF0),
            darkBackgroundGradientStart = Color(0xFF1A0D10),
            darkBackgroundGradientEnd = Color(0xFF0F1A12),
            textLight = Color(0xFF1A1A1A),
            textDark = Color(0xFFE8E8E8),
        ),
        mood = "Full bloom, exuberant colour",
    ),
    /**
     * The last entry. Its next period wraps to LATE_SUMMER because index (7 + 1) % 8 = 0. That
     * period's January 1 is not after any December date in the same year, so it resolves to the
     * next year.
     */
    HIGH_SUMMER(
        id = 8,
        displayName = "High Summer",
        months = listOf(Month.DECEMBER),
        palette = SeasonalPalette(
            primary = Color(0xFFF1C40F),
            secondary = Color(0xFF922B21),
            accent = Color(0xFF5DADE2),
            backgroundGradientStart = Color(0xFFF5E0A0),
            backgroundGradientEnd = Color(0xFFFFFEF8),
            darkBackgroundGradientStart = Color(0xFF1A1505),
            darkBackgroundGradientEnd = Color(0xFF1F1A0A),
            textLight = Color(0xFF1A1A1A),
            textDark = Color(0xFFE8E8E8),
        ),
        mood = "Peak light, solstice energy",
    );

    /**
     * The first day of this period's first month, as a [MonthDay].
     *
     * Used as the boundary the theme cross-fades towards (see
     * [me.raltatia.dojo2core.ui.theme.transitionInfo]).
     */
    val startDate: MonthDay get() = MonthDay.of(months.first().value, 1)
}

/** The period whose months contain [date]. */
fun periodForDate(date: LocalDate): SeasonalPeriod =
    SeasonalPeriod.entries.first { date.month in it.months }
