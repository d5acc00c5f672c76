package me.raltatia.dojo2daily.domain.logic

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The retcon marker text's time component: the time of day the entry was actually done,
 * rendered as a 12-hour clock with lowercase am/pm, e.g. `8:56am`.
 *
 * Locale is PINNED, not ambient: the am/pm markers come from the formatter's locale, so
 * [Locale.ENGLISH] keeps the output independent of the host's default locale.
 */
private val RETCON_TIME_FORMATTER = DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH)

/**
 * ENGLISH renders the markers as AM/PM, e.g. 8:56AM; lowercasing under Locale.ROOT gives 8:56am
 * whatever the default locale is.
 */
fun formatRetconTime(completedAt: LocalTime): String =
    completedAt.format(RETCON_TIME_FORMATTER).lowercase(Locale.ROOT)
