/*
 * Shows one section's uncommitted habits as a collapsible list. From the list, the user can commit
 * a habit as it is, commit it under an edited name or with a different duration, or complete or
 * retcon it by swiping. HabitSuggestionSection owns three pieces of saved state: whether the list
 * is open, which habit's name editor is open and which habit's duration picker is open. The last
 * two each hold a single block id string, so at most one habit at a time shows each.
 * HabitInlineEditor and DurationQuickPicks only report a name or a minute count through callbacks.
 * The section passes these on to the caller's commit lambdas and then clears its own state.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.raltatia.dojo2core.ui.theme.LocalDojoColours
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.HabitInfo

/**
 * Minute values offered by the quick-pick row. DurationQuickPicks drops the one equal to the
 * habit's current hint, so a habit hinted at 15 is offered 5, 10 and 30.
 */
private val DURATION_QUICK_PICKS_MIN = listOf(5, 10, 15, 30)

/**
 * Every action is reported by block id. The name argument is null unless the user typed a
 * different non-blank name. If onCommitHabitWithDuration is left at its default, picking a
 * duration only closes the picker row.
 */
@Composable
fun HabitSuggestionSection(
    sectionLabel: String,
    uncommitted: List<HabitInfo>,
    onCommitHabit: (BlockId, name: String?) -> Unit,
    onCommitHabitWithDuration: (BlockId, name: String?, minutes: Int) -> Unit = { _, _, _ -> },
    onCompleteHabitInline: (BlockId) -> Unit,
    onRetconHabit: (BlockId) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning here happens before any state is remembered, so nothing is drawn. If the list
    // later fills again, the section starts collapsed with no editor or picker open.
    if (uncommitted.isEmpty()) return

    // Keyed on sectionLabel, so passing a different label starts from fresh state. Being saveable,
    // it survives configuration changes.
    var expanded by rememberSaveable(sectionLabel) { mutableStateOf(false) }
    // Holds blockId.value rather than the BlockId itself, because a String needs no custom Saver.
    // Null means no editor is open.
    var editingHabit by rememberSaveable(sectionLabel) { mutableStateOf<String?>(null) }
    // Same scheme as editingHabit, for the duration quick-pick row. The duration chip toggles it
    // and picking a value clears it.
    var durationAdjusting by rememberSaveable(sectionLabel) { mutableStateOf<String?>(null) }
    val colours = LocalDojoColours.current

    Column(modifier = modifier) {
        // Header: tap to expand/collapse
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 4.dp)
                .semantics(mergeDescendants = false) {
                    // Role and state description let accessibility services announce the whole
                    // header as a button that is expanded or collapsed.
                    role = Role.Button
                    stateDescription = if (expanded) "expanded" else "collapsed"
                    contentDescription = "$sectionLabel habit suggestions"
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 52dp here, plus the 2dp accent line and the 10dp spacer, adds up to 64dp. That
            // matches the start padding of the expanded list, so habit rows line up under the
            // label text.
            Spacer(modifier = Modifier.width(52.dp))
            // Thin vertical accent line
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(20.dp)
                    .background(colours.primary.copy(alpha = 0.2f)),
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = sectionLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 0.5.sp,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Pluralises by count: 1 gives "1 habit" and 3 gives "3 habits". Zero cannot reach
            // here because of the early return.
            Text(
                text = "${uncommitted.size} habit${if (uncommitted.size != 1) "s" else ""}",
                modifier = Modifier
                    .background(colours.primary.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = colours.primary,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The arrow glyph mirrors the expanded flag. The header's clickable toggles both the
            // arrow and the AnimatedVisibility below.
            Text(
                text = if (expanded) "▾" else "▸",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Expanded content
        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier.padding(start = 64.dp),
            ) {
                // Keying each entry by its block id keeps per-habit composition tied to that
                // habit, such as editor text and swipe state. This holds when the list reorders or
                // when committed habits drop out of it.
                uncommitted.forEach { habit ->
                    key(habit.blockId.value) {
                        Column {
                            // The editor replaces the whole row for this habit. That includes the
                            // swipe wrapper and any open duration picker, since both sit in the
                            // else branch.
                            if (editingHabit == habit.blockId.value) {
                                // The commit callback runs before editingHabit is cleared. A null
                                // name from the editor means "keep the current name".
                                HabitInlineEditor(
                                    habit = habit,
                                    onCommit = { name ->
                                        onCommitHabit(habit.blockId, name)
                                        editingHabit = null
                                    },
                                    onCancel = { editingHabit = null },
                                )
                            } else {
                                // Swipe = complete inline or retcon.
                                // Tap = quick commit (name only), edit button = inline editor,
                                // durationHint chip = quick duration picker.
                                SwipeToComplete(
                                    onComplete = { onCompleteHabitInline(habit.blockId) },
                                    onRetcon = { onRetconHabit(habit.blockId) },
                                ) {
                                    // A plain tap commits with a null name, which is the same
                                    // result as confirming the editor without changes.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { onCommitHabit(habit.blockId, null) }
                                            .padding(vertical = 5.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(
                                            imageVector = Icons.Outlined.RadioButtonUnchecked,
                                            contentDescription = "Commit ${habit.name}",
                                            modifier = Modifier.size(18.dp),
                                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            text = habit.name,
                                            style = MaterialTheme.typography.bodyMedium,
                                            modifier = Modifier.weight(1f),
                                        )
                                        // Duration chip — tap toggles the quick-pick row.
                                        // Kept at least 48dp in both directions for touch.
                                        habit.durationHint?.let { minutes ->
                                            Box(
                                                modifier = Modifier
                                                    .heightIn(min = 48.dp)
                                                    .widthIn(min = 48.dp)
                                                    .clickable {
                                                        // Tapping the same chip again closes the picker.
                                                        // Tapping another habit's chip moves the picker
                                                        // there, because only one id is held.
                                                        durationAdjusting = if (durationAdjusting == habit.blockId.value) {
                                                            null
                                                        } else {
                                                            habit.blockId.value
                                                        }
                                                    }
                                                    .semantics(mergeDescendants = false) {
                                                        contentDescription =
                                                            "Adjust ${habit.name} duration, " +
                                                                "currently ${minutes}min"
                                                        role = Role.Button
                                                    },
                                                contentAlignment = Alignment.Center,
                                            ) {
                                                Text(
                                                    text = "${minutes}min",
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                    style = MaterialTheme.typography.labelSmall,
                                                )
                                            }
                                        }
                                        // Clears any open picker before opening the editor.
                                        // Otherwise this habit's picker would reappear when the
                                        // editor closes, or another habit's picker would stay open
                                        // alongside it.
                                        IconButton(
                                            onClick = {
                                                durationAdjusting = null
                                                editingHabit = habit.blockId.value
                                            },
                                        ) {
                                            Icon(
                                                imageVector = Icons.Outlined.Edit,
                                                contentDescription = "Edit ${habit.name} before committing",
                                                modifier = Modifier.size(16.dp),
                                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                        }
                                    }
                                }
                                // The picker is drawn outside SwipeToComplete, below the swipeable
                                // row in the same Column. It only appears for habits that have a
                                // duration chip to open it.
                                if (durationAdjusting == habit.blockId.value) {
                                    // Excluding the current hint means every chip shown changes
                                    // the duration. The chosen minutes are committed with a null
                                    // name and the picker then closes.
                                    DurationQuickPicks(
                                        excluding = habit.durationHint,
                                        onPick = { minutes ->
                                            onCommitHabitWithDuration(habit.blockId, null, minutes)
                                            durationAdjusting = null
                                        },
                                        modifier = Modifier.padding(
                                            start = 24.dp,
                                            top = 4.dp,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one tappable chip per remaining quick-pick value. If excluding is null, or not among
 * the values, all four chips appear.
 */
@Composable
private fun DurationQuickPicks(
    excluding: Int?,
    onPick: (minutes: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colours = LocalDojoColours.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Filter example: with excluding = 30 the row shows 5, 10 and 15. With excluding = 20
        // nothing is removed.
        DURATION_QUICK_PICKS_MIN
            .filter { it != excluding }
            .forEach { minutes ->
                Box(
                    modifier = Modifier
                        .sizeIn(
                            minWidth = 48.dp,
                            minHeight = 48.dp,
                        )
                        .clickable { onPick(minutes) }
                        .semantics(mergeDescendants = false) {
                            // The visible text is only "10min", so the description spells out the
                            // action for screen readers. sizeIn comes before clickable, so each
                            // touch target is at least 48dp square.
                            contentDescription = "Set duration to ${minutes}min"
                            role = Role.Button
                        }
                        .background(
                            color = colours.primary.copy(alpha = 0.1f),
                            shape = RoundedCornerShape(10.dp),
                        )
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "${minutes}min",
                        color = colours.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
    }
}

/**
 * Edits a habit's name in place. Done commits through onCommit and the close button calls
 * onCancel. The caller clears its editing state in both cases.
 */
@Composable
private fun HabitInlineEditor(
    habit: HabitInfo,
    onCommit: (name: String?) -> Unit,
    onCancel: () -> Unit,
) {
    // Seeded with the current name. Keyed on habit.name, so if the name changes from outside, any
    // in-progress text is replaced by the new name.
    var text by remember(habit.name) { mutableStateOf(habit.name) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On Done the text is trimmed and compared with the stored name. With name "Read", typing
        // " Read " or "   " gives null, while "Read daily" gives "Read daily". The decorationBox
        // adds nothing around the inner field, so no underline or label is drawn.
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Edit habit name" },
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    val trimmed = text.trim()
                    onCommit(if (trimmed.isNotEmpty() && trimmed != habit.name) trimmed else null)
                },
            ),
            singleLine = true,
            decorationBox = { innerTextField -> innerTextField() },
        )
        Spacer(modifier = Modifier.width(4.dp))
        // Cancelling passes no name back and commits nothing. The section just closes the editor
        // and the normal row returns.
        IconButton(onClick = onCancel) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = "Cancel editing ${habit.name}",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
