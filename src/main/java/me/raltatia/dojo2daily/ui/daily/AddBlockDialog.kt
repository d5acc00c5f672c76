package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.label.stripNeededToken
import me.raltatia.dojo2daily.domain.logic.LOAD_CYCLE
import me.raltatia.dojo2daily.domain.logic.nextLoad
import me.raltatia.dojo2daily.domain.logic.normaliseStartAtWithOffset
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock

// ─── LOGGING ──────────────────────────────────────────────────────────────────

private const val TAG = "AddBlockDialog"

// ─── PURE FORM-VALIDITY HELPERS ───────────────────────────────────────────────
// Top-level public functions so they can be called without a Compose runtime.
// normaliseStartAtWithOffset is the canonical start-time validator — these
// helpers must not re-implement time parsing.

/**
 * Returns `true` when [label] is non-blank.
 *
 * Blank includes empty and whitespace-only strings.
 */
fun isValidLabel(label: String): Boolean = label.isNotBlank()

/**
 * Returns `true` when [durationMin] is a positive integer.
 */
fun isValidDuration(durationMin: Int): Boolean = durationMin > 0

/**
 * Returns `true` when [startAt] is null or blank (the start-time field is
 * optional) OR when [startAt] parses cleanly to an absolute time via
 * [normaliseStartAtWithOffset].
 *
 * A populated start-time field that cannot be parsed (e.g. "banana",
 * "25:00", "ab:cd") is invalid — the dialog shows an inline error.
 *
 * IMPORTANT: this function delegates entirely to [normaliseStartAtWithOffset].
 * It must not re-implement any time parsing logic.
 */
fun isValidStartAt(startAt: String?): Boolean =
    startAt.isNullOrBlank() || normaliseStartAtWithOffset(startAt) != null

/**
 * The inline error message shown on the start-time field when it is non-blank
 * but unparseable. A single source of truth for the wording.
 */
fun startAtErrorMessage(startAt: String): String =
    "'${startAt.trim()}' isn't a time — try 11:30, 1130, or 0130+1 for after midnight"

// ─── PURE DIALOG-LOGIC HELPERS ────────────────────────────────────────────────

/**
 * Returns the load that the dialog should pre-select when opening in **add
 * mode**: the load of the last waypoint in [waypoints] that (a) is a block
 * waypoint and (b) has a load that is in [LOAD_CYCLE].
 *
 * Falls back to "medium" when no eligible block waypoint exists.
 *
 * @param waypoints The current day's waypoint list.
 * @return The load string of the last eligible block, or "medium".
 */
fun defaultLoadFrom(waypoints: List<Waypoint>): String =
    waypoints.lastOrNull { it.isBlock() && it.load in LOAD_CYCLE }?.load ?: "medium"

/** Block-type pills offered above the label field, in display order. */
val BLOCK_TYPE_PILLS: List<String> = listOf("appointment", "timebox")

// ─── DIALOG ───────────────────────────────────────────────────────────────────

/**
 * Modal dialog for creating **and editing** a block on the daily timeline.
 *
 * **Add mode** (`editing == null`, the default): the load is pre-selected from
 * [defaultLoad]. Confirming calls [onConfirm] with a fully-formed [BlockDef].
 *
 * **Edit mode** (`editing != null`): every field is pre-populated from the
 * [Waypoint], and the load shown on the toggle is `editing.load ?: "medium"`.
 * The dialog routes its onConfirm through the same
 * [AddBlockFormState.toBlockDef] projection; the host decides what to do with
 * the result.
 *
 * Layout (top to bottom):
 * 1. Block-type pills (`editing.blockType` is appended as an extra pill when
 *    it is not one of [BLOCK_TYPE_PILLS], so a custom type stays visible)
 * 2. Label text field
 * 3. Load toggle (tappable button — shows the current load; tapping
 *    advances it)
 * 4. Duration field (numeric)
 * 5. Anchor row — a start-time OutlinedTextField on top, an "Anchored" /
 *    "Flexible" toggle row below with one line of helper text. The
 *    start-time field is disabled in flexible mode (mapped to null). A
 *    populated-but-unparseable start-time shows an inline error.
 * 6. Travel-time toggle (Checkbox + "Includes travel-time" label)
 * 7. Description accordion: a TextButton shows "+ Description" when
 *    collapsed; tapping reveals a "Block description" field seeded from
 *    `editing.description`.
 *
 * @param defaultLoad  The load pre-selected in add mode.
 * @param editing    When non-null, pre-populates the form.
 * @param initialDescriptionExpanded  When true, reveal the description
 *                   field on first composition.
 * @param today      The date passed to the hosted
 *                   [SaveToTasksDatePickerDialog]. Defaults to today's local
 *                   date.
 * @param onConfirm  Called with the finished [BlockDef] when the user taps
 *                   the add/save button and [AddBlockFormState.isValid]
 *                   returns true. Only the first tap is forwarded.
 * @param onSaveToTasks  Called when the user taps "Save to Tasks" and picks
 *                   a due date. Receives the trimmed block title, the picked
 *                   due date, and the description split into lines (or null
 *                   when the description is blank). The default is a no-op
 *                   that logs a warning.
 * @param onDismiss  Called when the dialog is dismissed; caller should clear
 *                   its "show dialog" flag.
 */
@Composable
public fun AddBlockDialog(
    defaultLoad: String = "medium",
    editing: Waypoint? = null,
    initialDescriptionExpanded: Boolean = false,
    today: LocalDate = LocalDate.now(),
    onConfirm: (BlockDef) -> Unit,
    onSaveToTasks: (title: String, due: LocalDate, notes: List<String>?) -> Unit =
        { title, _, _ -> DojoLogger.default.warn(TAG, "onSaveToTasks confirmed with no host wiring for '$title'") },
    onDismiss: () -> Unit,
) {
    // Form state — re-seeded whenever `editing` changes, so opening the
    // dialog for a different waypoint never carries the previous waypoint's
    // values over.
    // ─── EDITING / ADD MODE PRE-POPULATION ────────────────────────────────────
    // When `editing == null` we are in add mode and fall back to the passed-in
    // defaults. When it's non-null we pre-populate from the existing waypoint
    // so the user edits values in place.
    //
    // Duration is edited as a minutes text field and parsed back via
    // String.toIntOrNull() when building the form state.
    //
    // Anchored / flexible: an anchored waypoint (`editing.anchor != null`)
    // pre-populates anchored=true and shows its current start time. Add mode
    // defaults by block type — `blockType == "appointment"` seeds
    // anchored=true, everything else false. Once the user manually toggles
    // the anchor mode in add mode (`userToggledAnchor`), subsequent
    // block-type pill switches stop overriding the explicit choice.
    val labelText = remember(editing) {
        // The stored label is passed through stripAtTime and then stripNeededToken before editing.
        // orEmpty guarantees the field never holds null.
        mutableStateOf(if (editing != null) stripNeededToken(stripAtTime(editing.label)).orEmpty() else "")
    }
    // Both add mode and a waypoint with no blockType start on "timebox".
    val blockType = remember(editing) {
        mutableStateOf(editing?.blockType ?: "timebox")
    }
    val load = remember(editing) {
        // In edit mode a waypoint with no load shows "medium", not defaultLoad. defaultLoad is
        // used only in add mode.
        mutableStateOf(editing?.let { it.load ?: "medium" } ?: defaultLoad)
    }
    val durationText = remember(editing) {
        // Add mode, or a waypoint without durationMin, starts the field at "90" minutes.
        mutableStateOf(editing?.durationMin?.toString() ?: "90")
    }
    // A flexible waypoint has no anchor, so it seeds a blank field. That matches anchored seeding
    // to false at the same time.
    val startAt = remember(editing) {
        // The start-time field seeds from the waypoint's own `anchor` value.
        // Blank when adding a new block.
        mutableStateOf(editing?.anchor ?: "")
    }
    // Anchored / flexible toggle — see the pre-population comment block
    // above. `userToggledAnchor` lets the add-mode default (type-pill driven)
    // be honoured unless the user explicitly chose a mode.
    val anchored = remember(editing) {
        // This reads blockType, so blockType must be declared first. In add mode blockType always
        // seeds "timebox", so anchored starts false. In edit mode it follows only whether the
        // waypoint has an anchor, not its type.
        mutableStateOf(
            if (editing != null) editing.anchor != null
            else blockType.value == "appointment",
        )
    }
    // This flag is keyed on `editing`, so each newly opened waypoint or add session starts with
    // the type pills allowed to drive the anchor mode again.
    val userToggledAnchor = remember(editing) { mutableStateOf(false) }
    val description = remember(editing) {
        // A null description seeds an empty string, so the text field never receives null.
        mutableStateOf(editing?.description.orEmpty())
    }

    // ─── TRAVEL-TIME TOGGLE ─────────────────────────────────────────────
    // Add mode defaults to `false`; edit mode seeds from `editing.travel`
    // so reopening an existing block shows its current value.
    val travel = remember(editing) {
        // A waypoint whose travel is null shows as unchecked, the same as add mode.
        mutableStateOf(editing?.travel ?: false)
    }
    // Description accordion state. Seeded by `initialDescriptionExpanded`.
    // True just reveals the field; the underlying `description` content is
    // unchanged.
    val descriptionExpanded = remember(editing) { mutableStateOf(initialDescriptionExpanded) }

    // Double-tap guard: once Confirm is tapped and the form is valid, further
    // taps are no-ops — prevents duplicate onConfirm calls on fast
    // double-tap.
    val confirmed = remember(editing) { mutableStateOf(false) }

    // Save-to-Tasks flag — true while the Save-to-Tasks date picker is open.
    // Reset to false when the picker confirms or dismisses.
    val showDatePicker = remember(editing) { mutableStateOf(false) }

    // Double-tap guard for Save-to-Tasks — prevents duplicate onSaveToTasks
    // calls if the user confirms the date picker twice. Mirrors the
    // `confirmed` guard used for the block Add button.
    val saveToTasksConfirmed = remember(editing) { mutableStateOf(false) }

    // ─── BLOCK-TYPE PILL VOCABULARY ──────────────────────────────────────────
    // When editing an existing waypoint whose stored `blockType` isn't one of
    // the listed values we surface that type as a trailing pill so the user
    // can see/keep it — otherwise switching to any of the listed types would
    // silently rewrite it.
    val editingType = editing?.blockType
    // The `!in` check keeps a stored custom type from appearing twice. It is appended after the
    // standard pills, so the list reads "appointment", "timebox", then the custom type.
    val pillTypes =
        if (editingType != null && editingType !in BLOCK_TYPE_PILLS) BLOCK_TYPE_PILLS + editingType
        else                                                        BLOCK_TYPE_PILLS

    // Block-type pill handler: update the type and, in add mode, auto-toggle
    // the anchor mode UNLESS the user has explicitly chosen a mode.
    val onSelectBlockType = remember(blockType, editing, userToggledAnchor, anchored) {
        { type: String ->
            blockType.value = type
            if (editing == null && !userToggledAnchor.value) {
                // Only "appointment" anchors. Picking "timebox" or a custom type switches add mode
                // back to flexible, unless the user already chose a mode.
                anchored.value = (type == "appointment")
            }
        }
    }

    // Anchored / flexible toggle handler — explicit mode toggle. Flips
    // `anchored` in place. In add mode the user now counts as having chosen
    // a mode, so the type-pill-driven auto-flip is disarmed. Edit mode never
    // auto-flips from the type pills, so the flag is only set in add mode.
    val onToggleAnchored = remember(anchored, editing, userToggledAnchor) {
        { newAnchored: Boolean ->
            anchored.value = newAnchored
            if (editing == null) {
                userToggledAnchor.value = true
            }
        }
    }

    // ─── READ-ONLY DERIVED STATE ──────────────────────────────────────────────
    val parsedDurationMin = durationText.value.toIntOrNull() ?: 0

    // startAt is the raw field text, or null when anchored mode is off or the
    // field is blank.
    val formState = AddBlockFormState(
        label = labelText.value,
        load = load.value,
        durationMin = parsedDurationMin,
        startAt = if (anchored.value) startAt.value.takeIf { it.isNotBlank() } else null,
        blockType = blockType.value,
        description = description.value.takeIf { it.isNotBlank() },
        travel = travel.value,
    )
    // parsedDurationMin falls back to 0 when the duration field is empty or its digits overflow
    // Int, e.g. "99999999999". isValidDuration rejects 0. formValid is recomputed on every
    // recomposition and only drives the Add button's enabled state.
    val formValid = formState.isValid

    // Start-time error flag: computed every recomposition so the isError flag
    // and supporting-text update as the user types. True only when anchored
    // mode is on, the field is non-blank, and it does not parse.
    val startAtUnparseable = anchored.value && startAt.value.isNotBlank() && !isValidStartAt(startAt.value)

    // ─── DELEGATE TO DATE-PICKER WHEN SAVE-TO-TASKS IS ACTIVE ─────────────────
    // When the user taps "Save to Tasks", the block dialog is replaced by
    // the SaveToTasksDatePickerDialog. When the user picks a date or
    // cancels, both cases close the whole flow (the form state is discarded —
    // "save to Tasks" is a side-channel, not a block-commit).
    if (showDatePicker.value) {
        // Every remember call sits above this early return, so all form state keeps its slot while
        // the picker replaces the dialog. Because both picker exits call onDismiss, that state is
        // discarded rather than shown again.
        SaveToTasksDatePickerDialog(
            today = today,
            // Double-tap guard: only forward the first confirmation.
            onConfirm = remember(saveToTasksConfirmed, description, onSaveToTasks, labelText, showDatePicker, onDismiss) {
                { due: LocalDate ->
                    if (!saveToTasksConfirmed.value) {
                        // The flag is set before onSaveToTasks runs, so a second confirmation
                        // arriving before recomposition is still dropped.
                        saveToTasksConfirmed.value = true
                        // Split the optional description into lines; null
                        // when the field is blank.
                        val lines = description.value
                            .takeIf { it.isNotBlank() }
                            ?.split('\n')
                        // Only the title is trimmed. Description lines are split on '\n' exactly
                        // as typed, so "a\nb" gives ["a", "b"] and "a\n" gives ["a", ""]. A
                        // whitespace-only description gives null.
                        onSaveToTasks(labelText.value.trim(), due, lines)
                    }
                    // Close the picker and the parent dialog regardless of the
                    // double-tap outcome.
                    showDatePicker.value = false
                    // A duplicate confirmation skips the callback but still closes the picker and
                    // dismisses the whole dialog.
                    onDismiss()
                }
            },
            onDismiss = remember(showDatePicker, onDismiss) {
                {
                    // Cancelling the picker does not return to the block form. It closes the
                    // picker and dismisses the dialog in one step.
                    showDatePicker.value = false
                    onDismiss()
                }
            },
        )
        // Return without rendering the AlertDialog beneath.
        return
    }

    // ─── DIALOG ───────────────────────────────────────────────────────────────
    // Three buttons: "Save to Tasks" (opens the date picker that leads to
    // onSaveToTasks), "Dismiss", and "Add/Save block" (calls onConfirm).
    // `saveToTasksConfirmed` guards Save-to-Tasks double-tap and `confirmed`
    // guards Add double-tap — each path has its own flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalArrangement   = Arrangement.spacedBy(8.dp),
            ) {
                // --- Save to Tasks ---
                TextButton(
                    onClick = remember(labelText, showDatePicker) {
                        {
                            // The label is checked again inside the handler, matching the enabled
                            // flag below, so a blank label never opens the picker.
                            if (isValidLabel(labelText.value)) {
                                showDatePicker.value = true
                            }
                        }
                    },
                    // Disabled while the label is blank so no blank-titled
                    // task can be saved.
                    enabled = isValidLabel(labelText.value),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                ) {
                    Text("📋 Save to Tasks")
                }
                // --- Dismiss (immediately dismisses the dialog) ---
                TextButton(
                    onClick = onDismiss,
                ) {
                    Text("Dismiss")
                }
                // --- Add block (full commit) ---
                TextButton(
                    onClick = remember(confirmed, formState, onConfirm) {
                        {
                            // The form is validated again here instead of trusting `enabled =
                            // formValid`. The confirmed flag is never reset for the same `editing`
                            // key, so if the host keeps the dialog open after onConfirm, later
                            // taps do nothing until `editing` changes.
                            if (!confirmed.value && formState.isValid) {
                                confirmed.value = true
                                // The start-time text survives in startAt while flexible is
                                // selected, but formState maps it to null. A flexible block
                                // therefore never carries an anchor, even when the disabled field
                                // still shows text.
                                onConfirm(formState.toBlockDef())
                            }
                        }
                    },
                    enabled = formValid,
                ) {
                    Text(if (editing == null) "Add block" else "Save block")
                }
            }
        },
        title = {
            // Title tracks add-vs-edit mode.
            Text(if (editing == null) "New block" else "Edit block")
        },
        text = {
            // Scrollable column: the form has enough fields that it can
            // overflow the dialog height on small viewports.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // 1. Block-type pills — FlowRow so they wrap rather than
                //    clipping on narrow viewports.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Iteration order is display order: the standard pills first, then any
                    // trailing custom type.
                    for (pill in pillTypes) {
                        FilterChip(
                            selected = blockType.value == pill,
                            onClick = remember(onSelectBlockType, pill) {
                                { onSelectBlockType(pill) }
                            },
                            label = { Text(pill) },
                            modifier = Modifier.semantics {
                                role     = Role.RadioButton
                                // The semantics selection repeats the chip's own selected test, so
                                // accessibility state and visual state cannot disagree.
                                selected = blockType.value == pill
                            },
                        )
                    }
                }

                // 2. Label — full-width text field.
                OutlinedTextField(
                    value = labelText.value,
                    onValueChange = remember(labelText) {
                        { text: String -> labelText.value = text }
                    },
                    label = { Text("Label") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Block label" },
                    singleLine = true,
                )

                // 3. Load toggle — a single button; each tap advances the
                //    load via [nextLoad]. The button shows the current load
                //    as its label.
                TextButton(
                    onClick = remember(load) {
                        {
                            // Each tap replaces the load with nextLoad of the current value. The
                            // button label and content description then recompose from the new
                            // state.
                            load.value = nextLoad(load.value)
                        }
                    },
                    modifier = Modifier.semantics {
                        // The current load is part of the description so screen readers announce
                        // the new value after each tap.
                        contentDescription = "Block load, currently ${load.value}"
                    },
                ) {
                    Text("Load: ${load.value}")
                }

                // 4. Duration — numeric-only text field.
                OutlinedTextField(
                    value = durationText.value,
                    onValueChange = remember(durationText) {
                        { text: String ->
                            // Accept only digit characters so `toIntOrNull()`
                            // never has to guess at formats like "1.5".
                            durationText.value = text.filter { it.isDigit() }
                        }
                    },
                    label = { Text("Duration (min)") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Block duration in minutes" },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )

                // 5. Anchor row — the start-time text field on top, then the
                //    anchored/flexible toggle row below with one-line helper
                //    text. When flexible is selected the start-time field is
                //    disabled so it cannot emit an anchor the user hasn't
                //    asked for.
                AddBlockAnchorRow(
                    startAt = startAt.value,
                    onStartAtChange = remember(startAt) {
                        { text: String -> startAt.value = text }
                    },
                    anchored = anchored.value,
                    onToggleAnchored = onToggleAnchored,
                    startAtUnparseable = startAtUnparseable,
                )

                // 6. Travel-time toggle — a Checkbox + "Includes travel-time"
                //    label. Add mode defaults to false; edit mode seeds from
                //    editing.travel.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = travel.value,
                        onCheckedChange = remember(travel) {
                            { checked: Boolean -> travel.value = checked }
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "Includes travel-time"
                        },
                    )
                    Text("Includes travel-time")
                }

                // 7. Description accordion — a single TextButton toggles
                //    the reveal state of the block's description field.
                TextButton(
                    onClick = remember(descriptionExpanded) {
                        { descriptionExpanded.value = !descriptionExpanded.value }
                    },
                    modifier = Modifier.semantics {
                        // The expanded or collapsed state is spelled out because the visible "+"
                        // and "-" prefixes are not meaningful when read aloud.
                        contentDescription = "Description, " +
                            if (descriptionExpanded.value) "expanded" else "collapsed"
                    },
                ) {
                    Text(if (descriptionExpanded.value) "- Description" else "+ Description")
                }

                // Collapsing only hides the field. Text already typed stays in `description` and
                // is still passed into formState and onSaveToTasks. It is dropped only when blank.
                if (descriptionExpanded.value) {
                    OutlinedTextField(
                        value = description.value,
                        onValueChange = remember(description) {
                            { text: String -> description.value = text }
                        },
                        label = { Text("Description") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { contentDescription = "Block description" },
                        minLines = 3,
                    )
                }
            }
        },
    )
}

// ─── ANCHOR ROW ───────────────────────────────────────────────────────────────
// The start-time field + the Anchored/Flexible toggle row + the helper or
// error text.

/**
 * The block-start-time OutlinedTextField, the Anchored/Flexible toggle
 * row, and the helper text for the selected mode.
 *
 * When [startAtUnparseable] is true, the field's supporting text is the
 * inline error message (via [startAtErrorMessage]) and the helper text
 * below the toggle row is hidden — only one indicator at a time.
 *
 * @param startAt                 current start-time input value.
 * @param onStartAtChange         callback with the new text.
 * @param anchored          true → the start-time field is enabled;
 *                                false → field rendered disabled.
 * @param onToggleAnchored  invoked with the chosen anchored value on
 *                                user tap (the caller wires the
 *                                userToggledAnchor override flag).
 * @param startAtUnparseable when true, the field's supportingText is
 *                                the inline error and `isError` is on.
 */
@Composable
fun AddBlockAnchorRow(
    startAt: String,
    onStartAtChange: (String) -> Unit,
    anchored: Boolean,
    onToggleAnchored: (Boolean) -> Unit,
    startAtUnparseable: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The field keeps showing its text while disabled, and the text is not cleared on
        // toggling. Switching back to anchored brings back what was typed.
        OutlinedTextField(
            value = startAt,
            onValueChange = onStartAtChange,
            label = { Text("Block start time") },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Block start time" },
            // Start-time editing is disabled in flexible mode. The field
            // still shows its value but the user must flip the toggle
            // first before they can edit — guards against an accidental
            // anchor via stray text.
            enabled = anchored,
            supportingText = if (startAtUnparseable) {
                { Text(startAtErrorMessage(startAt)) }
            } else null,
            isError = startAtUnparseable,
            singleLine = true,
        )
        // Anchored / Flexible toggle row. Two mutually-exclusive pills
        // rendered as a FlowRow. Selection is driven by `anchored`; a tap
        // reports the chosen mode to the caller.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement   = Arrangement.spacedBy(8.dp),
        ) {
            // The Boolean in each pair is the anchored value reported to onToggleAnchored: true
            // for "Anchored", false for "Flexible".
            for ((isAbs, labelText) in listOf(true to "Anchored", false to "Flexible")) {
                FilterChip(
                    selected = anchored == isAbs,
                    onClick = remember(onToggleAnchored, isAbs) {
                        { onToggleAnchored(isAbs) }
                    },
                    label = {
                        Text(
                            text       = labelText,
                            maxLines   = 1,
                        )
                    },
                    modifier = Modifier.semantics {
                        // Radio-button role: two mutually-exclusive chips
                        // should read as a selection list to accessibility
                        // engines, not two loose toggles.
                        role     = Role.RadioButton
                        // This mirrors the chip's `selected` test so exactly one of the two chips
                        // reads as selected.
                        selected = anchored == isAbs
                    },
                )
            }
        }
        // Helper text for the selected mode. Hidden while the inline
        // parse-error is showing (the two messages would otherwise
        // double up).
        if (!startAtUnparseable) {
            // In this dialog startAtUnparseable is only true while anchored. In flexible mode the
            // flexible helper text always shows.
            Text(
                text  = if (anchored) ANCHOR_HELPER_ANCHORED else ANCHOR_HELPER_FLEXIBLE,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Helper text shown below the anchor toggle row in flexible mode.
 */
private const val ANCHOR_HELPER_FLEXIBLE: String = "Flows after the previous block"

/**
 * Helper text shown below the anchor toggle row in anchored mode.
 */
private const val ANCHOR_HELPER_ANCHORED: String =
    "Pinned to the time you enter — 1130 or 11:30"
