/*
 * Renders a bottom-sheet form that creates, edits, retires or restores a single habit definition
 * and hands the result to caller-supplied callbacks. HabitEditSheet wraps the save, create and
 * retire callbacks so each one also closes the sheet, then delegates to HabitEditSheetContent. The
 * content composable keeps all form state keyed on `editing`, validates it on every recomposition
 * and turns it into either create arguments or a HabitDefChanges. The private section composables
 * hold no state: they receive current values and report taps back to the content, which owns every
 * field.
 */
package me.raltatia.dojo2daily.ui.habits

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.model.HabitDefinition
import me.raltatia.dojo2daily.domain.repository.FieldEdit
import me.raltatia.dojo2daily.domain.repository.HabitDefChanges

/**
 * Tag for both debug messages this file logs: the unparsable seeded freq and the out-of-cycle load
 * tap.
 */
private const val SHEET_TAG = "HabitEditSheet"

/**
 * Create/edit/retire host for one [HabitDefinition], hosted in a
 * [ModalBottomSheet].
 *
 * Editable fields match `HabitDefChanges`'s four keys: freq (weekly N×
 * or daily; a freq that does not parse is seeded weekly/1 and only
 * written if the user touches the picker), durationHint, load (cycled
 * via [nextHabitLoad]), affinity (or None).
 *
 * One form, two modes: create mode ([editing] == null) adds a name
 * field and calls [onCreate] with `(name, freq, durationMin, load,
 * affinity)`; edit mode locks the name and saves a `HabitDefChanges`
 * via [onSave]. Retired definitions show a "Restore" button calling
 * [onRestore] instead of "Save".
 */
@Composable
fun HabitEditSheet(
        editing: HabitDefinition?,
        /** Known names, lowercased, for the client-side duplicate
         * warning; create-mode only. */
        existingNamesLowercase: Set<String>,
        /** Affinity values offered as picker pills. */
        availableAffinities: List<String>,
        onSave: (oid: String, changes: HabitDefChanges) -> Unit,
        /** `(name, freq, durationMin, load, affinity)` — create only. */
        onCreate: (
                name: String,
                freq: String,
                durationMin: Int?,
                load: String?,
                affinity: String?,
        ) -> Unit,
        onRestore: (oid: String) -> Unit,
        onRetire: (oid: String) -> Unit,
        onDismiss: () -> Unit,
        modifier: Modifier = Modifier,
) {
    // A dismiss by swipe or scrim calls onDismiss directly, without any save.
    ModalBottomSheet(
            onDismissRequest = onDismiss,
            modifier = modifier.testTag(HabitEditSheetTags.SHEET),
    ) {
        // Save, create and retire each close the sheet afterwards.
        val save = remember(onSave, onDismiss) {
            { oid: String, changes: HabitDefChanges ->
                onSave(oid, changes)
                // onDismiss runs only after onSave returns. Keying remember on both lambdas
                // rebuilds the wrapper whenever the caller passes new instances, so a stale
                // callback is never invoked.
                onDismiss()
            }
        }
        // Same pattern as save: the wrapper forwards all five create arguments unchanged and then
        // closes the sheet.
        val create = remember(onCreate, onDismiss) {
            { name: String, freq: String, min: Int?, load: String?, affinity: String? ->
                onCreate(name, freq, min, load, affinity)
                onDismiss()
            }
        }
        // Restore is deliberately not wrapped. Restoring leaves the sheet open, and the content
        // switches from the Restore button to the normal Save/Retire form.
        val retire = remember(onRetire, onDismiss) {
            { oid: String ->
                onRetire(oid)
                onDismiss()
            }
        }
        // Only save, create and retire get the dismissing wrappers; onRestore is passed through as
        // is.
        HabitEditSheetContent(
                editing = editing,
                existingNamesLowercase = existingNamesLowercase,
                availableAffinities = availableAffinities,
                onSave = save,
                onCreate = create,
                onRestore = onRestore,
                onRetire = retire,
        )
    }
}

/**
 * The form content without the sheet.
 *
 * Field state is seeded via `remember(editing)` from [editing] (freq
 * parsed via [parseHabitFreq]; a freq that does not parse seeds the
 * default weekly/1 and is only written if the user touches the freq
 * picker, logged via `DojoLogger.debug`). The weekly/daily count
 * buttons stay within 1..6.
 *
 * An empty duration field is valid input ("clear it"), a non-positive
 * or unparsable one is not; in create mode a blank or duplicate name
 * blocks saving too.
 */
@Composable
fun HabitEditSheetContent(
        editing: HabitDefinition?,
        existingNamesLowercase: Set<String>,
        availableAffinities: List<String>,
        onSave: (oid: String, changes: HabitDefChanges) -> Unit,
        onCreate: (
                name: String,
                freq: String,
                durationMin: Int?,
                load: String?,
                affinity: String?,
        ) -> Unit,
        onRestore: (oid: String) -> Unit,
        onRetire: (oid: String) -> Unit,
        modifier: Modifier = Modifier,
        logger: DojoLogger = DojoLogger.default,
) {
    // Every field below uses remember(editing), so passing a different definition, or switching to
    // null for create mode, discards all in-progress edits and reseeds the form.
    var name by remember(editing) { mutableStateOf(editing?.name.orEmpty()) }
    // Session-local: shows a retired definition as editable again after
    // a restore.
    var restored by remember(editing) { mutableStateOf(false) }
    // Worked example: a retired definition with restored false gives true and shows Restore. After
    // the Restore tap sets restored to true, it gives false and the form shows Save and Retire
    // again.
    val isRetired = editing?.retired == true && !restored

    // This is null both in create mode and when the stored freq fails to parse. The null check on
    // editing in the logging effect and in the save branch tells these two cases apart.
    val parsedFreq = remember(editing) {
        editing?.let { parseHabitFreq(it.freq) }
    }
    // When the stored freq is unparsable, or in create mode, the picker starts at weekly with
    // count 1.
    var freqMode by remember(editing) { mutableStateOf(parsedFreq?.first ?: "weekly") }
    var freqCount by remember(editing) { mutableStateOf(parsedFreq?.second ?: 1) }
    // Set by any mode or count change and by Restore. It decides whether an unparsable stored freq
    // gets overwritten on save.
    var freqTouched by remember(editing) { mutableStateOf(false) }
    // The unparsable-freq case: logged once per `editing`, never per
    // recomposition.
    LaunchedEffect(editing) {
        // Retired definitions are skipped, since their freq is not offered for saving until they
        // are restored.
        if (editing != null && parsedFreq == null && !editing.retired) {
            logger.debug(
                    SHEET_TAG,
                    "freq '${editing.freq}' is outside the app-write grammar — " +
                            "seeding weekly/1, unchanged unless touched",
            )
        }
    }

    // Create mode starts at "30", which matches a quick-set chip, so that chip is selected on
    // open. Edit mode with no stored hint starts blank; blank is valid and saves as
    // FieldEdit.Clear.
    var durationText by remember(editing) {
        mutableStateOf(editing?.durationHint?.toString() ?: if (editing == null) "30" else "")
    }
    // Create mode defaults to "medium". In edit mode a null load stays null and is shown as "Not
    // set".
    var load by remember(editing) {
        mutableStateOf(editing?.load ?: if (editing == null) "medium" else null)
    }
    // Only a tap on the load button sets this. Without it the save sends FieldEdit.Unset for load.
    var loadTouched by remember(editing) { mutableStateOf(false) }
    // A null affinity makes the "None" pill the selected one.
    var affinity by remember(editing) { mutableStateOf(editing?.affinity) }

    // While true, the whole form is replaced by the retire confirmation section.
    var confirmRetire by remember(editing) { mutableStateOf(false) }
    // Submit guard: at most one save, create or retire per opening.
    var fired by remember(editing) { mutableStateOf(false) }

    // Create mode validates the name against the known names; in edit
    // mode the name is locked.
    val trimmedName = name.trim()
    // Only create mode checks for duplicates, and it compares the trimmed name, so leading or
    // trailing spaces cannot slip past it.
    val isDuplicate =
            editing == null && isDuplicateHabitName(trimmedName, existingNamesLowercase)
    // Example: in create mode, "   " trims to empty, so the name is invalid and Save is disabled,
    // but no error text is shown because isDuplicate is false.
    val nameValid = editing != null || (trimmedName.isNotEmpty() && !isDuplicate)
    // Examples: " 15 " gives 15; "abc" gives null; "0" gives 0, which the positivity check then
    // rejects.
    val durationValue = durationText.trim().toIntOrNull()
    // Blank = "clear the field"; anything else must parse positive.
    val durationValid = durationText.isBlank() || (durationValue != null && durationValue > 0)
    // This gates only the Save/create path; Restore ignores it.
    val canSave = nameValid && durationValid

    // The column scrolls so the full form stays reachable in the sheet on short screens.
    Column(
            modifier = modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Marked as a heading so accessibility services can jump straight to the sheet title.
        Text(
                text = if (editing == null) "New habit" else "Edit habit",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
        )

        // The editing null check lets the confirm lambda use editing without !!. The section can
        // only open in edit mode anyway, because the Retire button appears only there.
        if (confirmRetire && editing != null) {
            RetireConfirmSection(
                    onConfirm = {
                        if (!fired) {
                            fired = true
                            // Passes the definition's name as the oid argument. The fired flag
                            // shares its one-shot guard with Save, so a double tap retires only
                            // once.
                            onRetire(editing.name)
                        }
                    },
                    onDismiss = { confirmRetire = false },
            )
        } else {
            // A11y: the description makes the field findable by its
            // label in uiautomator/TalkBack.
            if (editing == null) {
                // Error styling appears only for a duplicate name; a blank name just keeps Save
                // disabled.
                OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("Name") },
                        isError = isDuplicate,
                        supportingText = if (isDuplicate) {
                            { Text("'$trimmedName' already exists") }
                        } else null,
                        singleLine = true,
                        modifier = Modifier
                                .fillMaxWidth()
                                .semantics { contentDescription = "Habit name" },
                )
            } else {
                // Edit mode shows the name read-only: renaming is not
                // supported yet.
                Column {
                    // Edit mode shows the stored name, not the name state, and nothing here can
                    // change that state.
                    Text(
                            text = editing.name,
                            style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                            text = "Renaming breaks history — coming later",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Both callbacks set freqTouched, so changing the mode alone is enough to make the
            // save write the picker's freq.
            FreqSection(
                    mode = freqMode,
                    count = freqCount,
                    onModeChange = {
                        freqMode = it
                        freqTouched = true
                    },
                    onCountChange = {
                        freqCount = it
                        freqTouched = true
                    },
            )

            // The field error shows whenever durationValid is false, using the same rule that
            // blocks Save.
            DurationSection(
                    durationText = durationText,
                    onDurationChange = { durationText = it },
                    isError = !durationValid,
            )

            // The out-of-cycle check runs on the value before it is advanced, so the log records
            // the stored value that is about to be replaced.
            LoadSection(
                    load = load,
                    onCycle = {
                        if (isOutOfCycleHabitLoad(load)) {
                            logger.debug(
                                    SHEET_TAG,
                                    "load '$load' is outside the habit cycle — " +
                                            "first tap moves it to unset",
                            )
                        }
                        load = nextHabitLoad(load)
                        loadTouched = true
                    },
            )

            // Tapping the selected pill again clears it. Example: with affinity "focus", a tap on
            // "focus" gives null. The None pill sends null, which always gives null.
            AffinitySection(
                    selected = affinity,
                    options = availableAffinities,
                    onSelect = { picked ->
                        affinity = if (picked != null && affinity == picked) null else picked
                    },
            )

            // Buttons sit at the end of the row and wrap onto a new line when the sheet is too
            // narrow.
            FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Hidden in create mode and for retired definitions. After a restore, isRetired is
                // false, so Retire shows again.
                if (editing != null && !isRetired) {
                    TextButton(
                            onClick = { confirmRetire = true },
                            colors = ButtonDefaults.textButtonColors(
                                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            ),
                            modifier = Modifier.semantics {
                                contentDescription = "Retire habit, keep history"
                            },
                    ) { Text("Retire") }
                }
                // A retired definition can always be restored, even when the form would fail
                // validation.
                Button(
                        enabled = isRetired || canSave,
                        onClick = {
                            when {
                                isRetired -> {
                                    // isRetired can only be true when editing is non-null, so the
                                    // !! cannot throw here.
                                    onRestore(editing!!.name)
                                    // Restore does not set fired, so one save is still allowed
                                    // after restoring.
                                    restored = true
                                    // Session-local: reset the picker to
                                    // weekly/1 and mark it touched.
                                    freqMode = "weekly"
                                    freqCount = 1
                                    freqTouched = true
                                }
                                // fired turns a double tap into a single submit, because the
                                // dismissing wrapper may not close the sheet before a second tap
                                // lands.
                                !fired && canSave -> {
                                    fired = true
                                    if (editing == null) {
                                        onCreate(
                                                trimmedName,
                                                buildHabitFreq(freqMode, freqCount),
                                                durationValue,
                                                load,
                                                affinity,
                                        )
                                    } else {
                                        // An unparsable freq is only
                                        // written once the picker was
                                        // touched; otherwise the whole
                                        // picker state is written.
                                        val freqWrite = when {
                                            // Example: stored freq unparsable and picker untouched
                                            // gives null, leaving the stored freq unchanged. The
                                            // same freq with a count change writes the picker's
                                            // value.
                                            parsedFreq == null && !freqTouched -> null
                                            else -> buildHabitFreq(freqMode, freqCount)
                                        }
                                        // Passes the locked name as the oid, the same as Retire
                                        // and Restore do.
                                        onSave(
                                                editing.name,
                                                HabitDefChanges(
                                                        freq = freqWrite,
                                                        // Blank = clear to null.
                                                        durationHint = when {
                                                            // A non-blank field can only reach here when
                                                            // durationValid held, so durationValue is a positive
                                                            // Int.
                                                            durationText.isBlank() -> FieldEdit.Clear
                                                            else -> FieldEdit.Value(durationValue!!)
                                                        },
                                                        // An untouched load
                                                        // writes nothing, so
                                                        // a stored value
                                                        // outside the cycle
                                                        // survives.
                                                        load = when {
                                                            // Unset writes nothing for load, while Clear stores
                                                            // null. That difference is what lets an untouched
                                                            // stored load survive the save.
                                                            !loadTouched -> FieldEdit.Unset
                                                            // The !! is needed because load is a delegated var
                                                            // and cannot be smart-cast.
                                                            load != null -> FieldEdit.Value(load!!)
                                                            else -> FieldEdit.Clear
                                                        },
                                                        affinity = when (affinity) {
                                                            // Affinity is always written, even if untouched:
                                                            // null becomes Clear, and any other value is written
                                                            // back as is.
                                                            null -> FieldEdit.Clear
                                                            else -> FieldEdit.Value(affinity!!)
                                                        },
                                                ),
                                        )
                                    }
                                }
                            }
                        },
                ) { Text(if (isRetired) "Restore" else "Save") }
            }
        }
    }
}

/** Small muted label above each form section. */
@Composable
private fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Uses the muted onSurfaceVariant colour so section labels stay visually below the field
    // contents.
    Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = modifier,
    )
}

/**
 * Asks for confirmation before retiring. Cancel only calls onDismiss, which the caller uses to
 * reset confirmRetire and show the form again.
 */
@Composable
private fun RetireConfirmSection(
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
        modifier: Modifier = Modifier,
) {
    Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
                text = "Keep history, stop suggesting?",
                style = MaterialTheme.typography.bodyLarge,
        )
        FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            // Error colours mark Retire as the destructive choice next to Cancel.
            Button(
                    onClick = onConfirm,
                    colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                    ),
            ) { Text("Retire") }
        }
    }
}

/**
 * Holds no state: the caller owns mode and count and receives every change through the two
 * callbacks.
 */
@Composable
private fun FreqSection(
        mode: String,
        count: Int,
        onModeChange: (String) -> Unit,
        onCountChange: (Int) -> Unit,
        modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("Frequency")
        FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair holds the value stored in state and the label shown; the chips carry radio
            // semantics, so exactly one reads as selected.
            listOf("daily" to "Daily", "weekly" to "N×week").forEach { (value, label) ->
                FilterChip(
                        selected = mode == value,
                        onClick = { onModeChange(value) },
                        label = { Text(label) },
                        modifier = Modifier.semantics {
                            role = Role.RadioButton
                            selected = mode == value
                            contentDescription = "Frequency: $label"
                        },
                )
            }
        }
        FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Disabled at 1, and onClick checks the bound again, so the count never drops below 1.
            TextButton(
                    onClick = { if (count > 1) onCountChange(count - 1) },
                    enabled = count > 1,
                    modifier = Modifier.semantics { contentDescription = "Decrease frequency count" },
            ) { Text("−") }
            Text(text = count.toString(), style = MaterialTheme.typography.bodyLarge)
            // Capped at 6, which keeps the count within 1..6 together with the decrease button.
            TextButton(
                    onClick = { if (count < 6) onCountChange(count + 1) },
                    enabled = count < 6,
                    modifier = Modifier.semantics { contentDescription = "Increase frequency count" },
            ) { Text("+") }
            // Only the unit text changes with the mode; the count range is the same for daily and
            // weekly.
            Text(
                    text = if (mode == "daily") "times per day" else "times per week",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Holds no state: the text and the error flag both come from the caller, which does the
 * validation.
 */
@Composable
private fun DurationSection(
        durationText: String,
        onDurationChange: (String) -> Unit,
        isError: Boolean,
        modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("Duration")
        FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Quick-set chips, selected only on an exact match; the field
            // below takes any other value.
            listOf(5, 10, 15, 30).forEach { mins ->
                FilterChip(
                        selected = durationText.trim() == mins.toString(),
                        onClick = { onDurationChange(mins.toString()) },
                        label = { Text("${mins}min") },
                        modifier = Modifier.semantics {
                            contentDescription = "Set duration to ${mins}min"
                        },
                )
            }
        }
        // The Number keyboard is only a hint; typed or pasted text can still contain other
        // characters, and the caller's parse catches them.
        OutlinedTextField(
                value = durationText,
                onValueChange = onDurationChange,
                label = { Text("Minutes") },
                isError = isError,
                supportingText = if (isError) {
                    { Text("Must be a positive number") }
                } else null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Habit duration in minutes" },
        )
    }
}

/**
 * Shows the current load, or "Not set" for null, on a single button that asks the caller to
 * advance it.
 */
@Composable
private fun LoadSection(
        load: String?,
        onCycle: () -> Unit,
        modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("Load")
        FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                    onClick = onCycle,
                    modifier = Modifier.semantics {
                        // The description includes the current value, so the accessible name
                        // changes after each cycle.
                        contentDescription = "Habit load, currently ${load ?: "unset"}"
                    },
            ) { Text(load ?: "Not set") }
            Text(
                    text = "Tap to cycle",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Holds no state: selection comes from the caller, and the None pill reports null through
 * onSelect.
 */
@Composable
private fun AffinitySection(
        selected: String?,
        options: List<String>,
        onSelect: (String?) -> Unit,
        modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("Affinity")
        FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The offered options plus a "None" pill that clears the value.
            val pills = (options + NO_AFFINITY).distinct()
            // distinct keeps a single None pill even if options already contain it. Example:
            // options ["None", "x"] give pills ["None", "x"].
            pills.forEach { option ->
                val isNone = option == NO_AFFINITY
                // The None pill is selected exactly when the affinity is null; every other pill
                // matches its own text.
                val isSelected = if (isNone) selected == null else selected == option
                FilterChip(
                        selected = isSelected,
                        onClick = { onSelect(if (isNone) null else option) },
                        label = { Text(option) },
                        modifier = Modifier.semantics {
                            role = Role.RadioButton
                            this.selected = isSelected
                            contentDescription = "Affinity: $option"
                        },
                )
            }
        }
    }
}

/**
 * Serves both as the label of the clearing pill and as the marker AffinitySection uses to map that
 * pill to null.
 */
private const val NO_AFFINITY = "None"
private const val LOAD_LABEL = "Load"
private const val AFFINITY_LABEL = "Affinity"
private const val FREQ_LABEL = "Frequency"
private const val LOAD_UNSET = "Not set"
private const val LOAD_HINT = "Tap to cycle"
private const val CANCEL_ACTION = "Cancel"
private const val RETIRE_ACTION = "Retire"
private const val RETIRE_CONFIRM_COPY = "Keep history, stop suggesting?"
private const val LOCKED_NAME_CAPTION = "Renaming breaks history — coming later"
private const val DURATION_LABEL = "Duration"
private const val DURATION_FIELD_LABEL = "Minutes"
