/*
 * Lists the exclusive bodies the daily view can show: a DailyPrep as dashboard or appointments, an
 * empty past date, or the wizard.
 */
package me.raltatia.dojo2daily.ui.daily

import java.time.LocalDate
import me.raltatia.dojo2daily.domain.model.DailyPrep

sealed interface DailyBody {
    data class Dashboard(val prep: DailyPrep) : DailyBody

    data class Appointments(val prep: DailyPrep) : DailyBody

    data class EmptyPast(val date: LocalDate) : DailyBody

    data object Wizard : DailyBody
}
