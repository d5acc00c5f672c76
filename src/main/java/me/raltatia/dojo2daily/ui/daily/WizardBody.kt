/*
 * Runs a two-step morning wizard: a check-in, then the day's mode, habits and intention, sent
 * together as one RitualSubmission. The step and every input live in rememberSaveable state
 * declared above the when, so they survive recreation. Going Back to the check-in also keeps
 * whatever was entered in the second step. The check-in fields live in one DailyFormState, which
 * is changed only through its with…/toggle methods. On submit, buildRitualSubmission builds the
 * request from the form, mode and habits, and the selected habits and intention are then
 * overwritten on the copy.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import me.raltatia.dojo2daily.domain.logic.neededHabitNames
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.KagamiCheckin
import me.raltatia.dojo2daily.domain.model.RitualSubmission

/**
 * Chip order from left to right. The chosen KagamiCheckin constant is stored in the form as it is
 * and is also shown as the chip's text.
 */
private val SLEEP_QUALITIES = listOf(KagamiCheckin.SLEEP_POOR, KagamiCheckin.SLEEP_FAIR, KagamiCheckin.SLEEP_GOOD)
private val ENERGY_LEVELS = listOf(KagamiCheckin.ENERGY_RED, KagamiCheckin.ENERGY_YELLOW, KagamiCheckin.ENERGY_GREEN)

/**
 * The morning ritual in two steps: the check-in (sleep, pain, energy), then the day's mode, its
 * habits (the needed ones chosen to begin with) and intention, submitted together.
 */
@Composable
fun WizardBody(prep: DailyPrep, onSubmitRitual: (RitualSubmission) -> Unit, isSubmitting: Boolean) {
    // The wizard always opens on the check-in step.
    var step by rememberSaveable { mutableStateOf(WizardStep.CheckIn) }
    // DailyFormStateSaver is what lets the whole check-in form be saved and restored.
    var form by rememberSaveable(stateSaver = DailyFormStateSaver) { mutableStateOf(DailyFormState()) }
    var mode by rememberSaveable { mutableStateOf(DayMode.STRUCTURED) }
    // Seeded once from neededHabitNames. rememberSaveable has no key here, so a later prep with
    // other habits does not reset the selection.
    var chosen by rememberSaveable { mutableStateOf(neededHabitNames(prep.habits)) }
    // Kept raw while typing, and only trimmed when the ritual is submitted.
    var intention by rememberSaveable { mutableStateOf("") }

    Column(Modifier.fillMaxWidth().testTag(DailyBodyTags.WIZARD), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (step) {
            WizardStep.CheckIn -> {
                Text("Check-in", style = MaterialTheme.typography.titleMedium)
                Text("Sleep")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SLEEP_QUALITIES.forEach { q ->
                        FilterChip(selected = form.sleepQuality == q, onClick = { form = form.withSleepQuality(q) }, label = { Text(q) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each press moves by half an hour, and the new value goes to withSleepHours.
                    // For example, 7.0 is passed on as 6.5.
                    TextButton(onClick = { form = form.withSleepHours(form.sleepHours - 0.5) }) { Text("−") }
                    Text("${form.sleepHours} h of sleep")
                    TextButton(onClick = { form = form.withSleepHours(form.sleepHours + 0.5) }) { Text("+") }
                }
                TextButton(onClick = { form = form.togglePain() }) { Text(if (form.painExpanded) "Hide pain" else "Log pain") }
                if (form.painExpanded) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With no pain logged, minus starts from 1, so the first press gives 0.
                        TextButton(onClick = { form = form.withPain((form.pain ?: 1) - 1) }) { Text("−") }
                        Text("Pain ${form.pain ?: "not logged"}")
                        // With no pain logged, plus starts from -1, so the first press also gives
                        // 0 rather than jumping to 1 or -1.
                        TextButton(onClick = { form = form.withPain((form.pain ?: -1) + 1) }) { Text("+") }
                    }
                }
                Text("Energy")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ENERGY_LEVELS.forEach { e ->
                        FilterChip(selected = form.energy == e, onClick = { form = form.withEnergy(e) }, label = { Text(e) })
                    }
                }
                // Next needs a sleep quality. Energy and pain may still be unset when moving on.
                Button(onClick = { step = WizardStep.Mode }, enabled = form.sleepQuality != null) { Text("Next") }
            }
            WizardStep.Mode -> {
                Text("Today's mode", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chips follow DayMode.entries order, and each label is the wire value with
                    // its first character uppercased.
                    DayMode.entries.forEach { m ->
                        FilterChip(
                            selected = mode == m,
                            onClick = { mode = m },
                            label = { Text(m.wireValue.replaceFirstChar { it.uppercase() }) },
                        )
                    }
                }
                if (prep.habits.isNotEmpty()) Text("Habits")
                // The whole row is the toggle, so a tap on the name or on the box adds or removes
                // habit.name from chosen.
                prep.habits.forEach { habit ->
                    Row(
                        Modifier.toggleable(habit.name in chosen) { on -> chosen = if (on) chosen + habit.name else chosen - habit.name },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onCheckedChange leaves the checkbox only showing the state, so a
                        // tap is handled once, by the row.
                        Checkbox(checked = habit.name in chosen, onCheckedChange = null)
                        Text("${habit.name} (${habit.urgency.name.lowercase()})")
                    }
                }
                OutlinedTextField(
                    value = intention,
                    onValueChange = { intention = it },
                    label = { Text("Today I will…") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                    OutlinedButton(onClick = { step = WizardStep.CheckIn }) { Text("Back") }
                    // selectedHabits is rebuilt in prep.habits order from the chosen names. A
                    // chosen name that is not in prep.habits is dropped, and a blank intention is
                    // sent as null. The button stays disabled while isSubmitting.
                    Button(
                        onClick = {
                            onSubmitRitual(
                                buildRitualSubmission(form, mode, prep.habits)
                                    .copy(selectedHabits = prep.habits.map { it.name }.filter { it in chosen }, intention = intention.trim().ifEmpty { null }),
                            )
                        },
                        enabled = !isSubmitting,
                        modifier = Modifier.testTag("wizard-submit"),
                    ) { Text("Begin the day") }
                }
            }
        }
    }
}
