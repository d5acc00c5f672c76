package me.raltatia.dojo2daily.ui.daily

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Date picker dialog whose only selectable dates are [today] onward (UTC start-of-day).
 *
 * Fires [onConfirm] only when a date is selected and the user confirms. It does not dismiss
 * itself; the caller decides when to dismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("DestructuringDeclarationWithTooManyEntries")
internal fun SaveToTasksDatePickerDialog(
    today: LocalDate,
    onConfirm: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on today so the millis and selectable range recompute when the date changes.
    val todayMillis = remember(today) { today.toUtcStartOfDayMillis() }
    val selectableDates = remember(today) { saveToTasksSelectableDates(today) }
    val state =
        rememberDatePickerState(
            initialSelectedDateMillis = todayMillis,
            initialDisplayedMonthMillis = todayMillis,
            selectableDates = selectableDates,
        )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { millis -> onConfirm(millis.toLocalDateUtc()) }
                },
                enabled = state.selectedDateMillis != null,
            ) {
                Text(Strings.App.saveToTasksDialogConfirm)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(Strings.App.saveToTasksDialogDismiss)
            }
        },
    ) {
        DatePicker(state = state)
    }
}

/** Selectable dates are today onward (UTC), so no date before today can be picked. */
@OptIn(ExperimentalMaterial3Api::class)
internal fun saveToTasksSelectableDates(today: LocalDate): SelectableDates {
    val todayMillis = today.toUtcStartOfDayMillis()
    return object : SelectableDates {
        // The check is >= so today itself stays selectable. It holds because the picker passes
        // start-of-day UTC millis.
        override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis >= todayMillis
    }
}

/**
 * The picker reports days as UTC start-of-day millis, so UTC is used here too. For example,
 * 1970-01-02 becomes 86_400_000.
 */
internal fun LocalDate.toUtcStartOfDayMillis(): Long = atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * This must stay UTC to match toUtcStartOfDayMillis; in a zone west of UTC, a local zone would
 * turn a picked day into the day before.
 */
internal fun Long.toLocalDateUtc(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()
