/*
 * Turns a day's DailyPrep into the daily screen's rows and draws them in a lazy list.
 * prepareTimeline is the pure step. It walks the waypoints once to build detail rows: blocks with
 * an ETA, buffers, day dividers, the end and habit suggestions. It then derives glance rows by
 * looking up the detail keys, and waypointTimeline draws whichever list showDetail picks. Block
 * taps go through blockTapAction and swipes go through SwipeToComplete, both into TimelineActions
 * callbacks. dailyBodyRoute picks the page to show, and the rest draws appointments and the
 * minimal-mode habit garden and builds sparse edit diffs.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.UnfoldLess
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.label.stripNeededToken
import me.raltatia.dojo2daily.domain.logic.BlockTapAction
import me.raltatia.dojo2daily.domain.logic.bannerWarnings
import me.raltatia.dojo2daily.domain.logic.blockTapAction
import me.raltatia.dojo2daily.domain.logic.bufferDisplayText
import me.raltatia.dojo2daily.domain.logic.burnRateDescription
import me.raltatia.dojo2daily.domain.logic.computeRealBlockIndices
import me.raltatia.dojo2daily.domain.logic.computeSuggestionSections
import me.raltatia.dojo2daily.domain.logic.deltaLabel
import me.raltatia.dojo2daily.domain.logic.detailWaypointKey
import me.raltatia.dojo2daily.domain.logic.driftMinutes
import me.raltatia.dojo2daily.domain.logic.editableText
import me.raltatia.dojo2daily.domain.logic.estimateStarts
import me.raltatia.dojo2daily.domain.logic.formatBurnRate
import me.raltatia.dojo2daily.domain.logic.glanceWaypointKey
import me.raltatia.dojo2daily.domain.logic.groupWarningsByIndex
import me.raltatia.dojo2daily.domain.logic.habitsForSection
import me.raltatia.dojo2daily.domain.logic.isPastMidnight
import me.raltatia.dojo2daily.domain.logic.mergedBufferInfo
import me.raltatia.dojo2daily.domain.logic.mergedFreeTimeFor
import me.raltatia.dojo2daily.domain.logic.parseHhMm
import me.raltatia.dojo2daily.domain.logic.projectedEnd
import me.raltatia.dojo2daily.domain.logic.shouldSkipAsMergedFreeTime
import me.raltatia.dojo2daily.domain.logic.suggestionInsertionPoints
import me.raltatia.dojo2daily.domain.logic.uncommittedHabits
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.HabitInfo
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges
import me.raltatia.dojo2daily.ui.effects.CompletionEffectHost

private const val TAG = "DailyTimeline"
/**
 * Order of the quick-tap chips shown after a block. Each string is passed unchanged to
 * onEnergySelected.
 */
private val ENERGY_LEVELS = listOf("red", "yellow", "green")

/**
 * The timeline rows of [prep]: blocks with their lateness and estimated start, merged break and
 * free-time buffers, a divider where the day passes midnight, the end, and the habit suggestion
 * sections where [suggestionInsertionPoints] places them. Glance rows hold the blocks and the end.
 */
fun prepareTimeline(
    prep: DailyPrep,
    logger: DojoLogger,
    lateBlockIds: Set<BlockId>,
    overflowedBlockIds: Set<BlockId>,
    nowMinutes: Int?,
): TimelinePrepared {
    val waypoints = prep.waypoints
    // The callback receives each warning that groupWarningsByIndex drops, judged against
    // waypoints.size. Such a warning is only logged and is never shown on a row.
    val warnings = groupWarningsByIndex(prep.warnings, waypoints.size) { logger.warn(TAG, "Dropped warning for row ${it.index}: ${it.message}") }
    val realIndices = computeRealBlockIndices(waypoints)
    // Estimates are looked up by block id further down, so a block without an id never gets an
    // ETA.
    val estimates = estimateStarts(waypoints, prep.burnRate, nowMinutes) { logger.warn(TAG, it) }
    val sections = computeSuggestionSections(waypoints)
    val insertions = suggestionInsertionPoints(waypoints)
    // Habits already selected for the day are left out of every suggestion. A null selection
    // counts as none committed.
    val committed = prep.selectedHabits.orEmpty().toSet()
    val detail = mutableListOf<TimelineRowItem>()
    // Highest dayOffset seen so far. A divider is added only when the offset rises above it. For
    // example, offsets 0, 0, 1, 1, 2 give the dividers day-1 and day-2, each placed before the
    // first row of its day.
    var lastDay = 0
    // Suggestion sections registered at this insertion index. A section whose habits are all
    // committed, or which has no habits for its affinity, yields no row.
    fun suggestionsAt(index: Int) = insertions[index].orEmpty().mapNotNull { s ->
        val section = sections[s]
        val habits = uncommittedHabits(habitsForSection(prep.habits, section.affinityKey, sections), committed)
        if (habits.isEmpty()) null else TimelineRowItem.SuggestionSection("suggest-$s", section.label, habits)
    }
    waypoints.forEachIndexed { i, wp ->
        if (wp.type == Waypoint.TYPE_END) detail += suggestionsAt(i)
        if (wp.dayOffset > lastDay) {
            lastDay = wp.dayOffset
            detail += TimelineRowItem.DayDivider("day-$lastDay", "After midnight", "The rows below fall on the next day")
        }
        val rowWarnings = warnings[i].orEmpty()
        val timeDescription = "Starts at ${wp.start}"
        when {
            wp.isBlock() -> {
                val estimate = wp.blockId?.let { estimates[it] }
                // Planned start in minutes counted from the first day's midnight. For example,
                // 00:30 on dayOffset 1 gives 30 + 1440 = 1470. An unparseable start gives null,
                // and then no ETA is built.
                val planned = parseHhMm(wp.start)?.plus(wp.dayOffset * 1440)
                detail += TimelineRowItem.Block(
                    key = detailWaypointKey(i, wp),
                    warnings = rowWarnings,
                    waypoint = wp,
                    realBlockIndex = realIndices[i],
                    isLate = wp.blockId in lateBlockIds,
                    isPastMidnight = isPastMidnight(wp) || wp.blockId in overflowedBlockIds,
                    eta = if (estimate != null && planned != null && estimate.startMinutes != planned) {
                        // Built only when both times are known and they differ. The clock text
                        // wraps past midnight: 1470 becomes 1470 % 1440 / 60 = 0 hours and 1470 %
                        // 60 = 30 minutes, so "00:30". A negative delta means ahead: an estimate
                        // of 540 against a planned 555 gives -15.
                        TimelineEtaPresentation(
                            projectedTime = "%02d:%02d".format(Locale.ROOT, estimate.startMinutes % 1440 / 60, estimate.startMinutes % 60),
                            ahead = estimate.startMinutes < planned,
                            deltaMinutes = estimate.startMinutes - planned,
                            overshootMinutes = estimate.overshootMinutes,
                        )
                    } else {
                        null
                    },
                    timeLabelContentDescription = timeDescription,
                )
            }
            wp.type == Waypoint.TYPE_END -> detail += TimelineRowItem.End(detailWaypointKey(i, wp), rowWarnings, wp, timeDescription)
            // A free-time waypoint that shouldSkipAsMergedFreeTime reports gets no row of its own.
            // It still reaches the suggestion step below, so its sections are kept. The row that
            // does carry a merge shows mergedBufferInfo's text instead of bufferDisplayText.
            shouldSkipAsMergedFreeTime(waypoints, i) -> Unit
            else -> detail += TimelineRowItem.Buffer(
                key = detailWaypointKey(i, wp),
                warnings = rowWarnings,
                waypoint = wp,
                displayOverride = mergedFreeTimeFor(waypoints, i)?.let { mergedBufferInfo(wp, it).displayText } ?: bufferDisplayText(wp),
                timeLabelContentDescription = timeDescription,
            )
        }
        // The end waypoint is skipped here because its suggestions were already added before its
        // row.
        if (wp.type != Waypoint.TYPE_END) detail += suggestionsAt(i)
    }
    // Without an end waypoint, sections placed at index waypoints.size, after the last row, are
    // appended here. With an end waypoint, that index is never read.
    if (waypoints.none { it.type == Waypoint.TYPE_END }) detail += suggestionsAt(waypoints.size)
    // Glance rows reuse the detail Block and End rows found by their detail key, copied with a
    // "glance-" key prefix. Buffers, dividers and suggestions are left out. Each waypoint does a
    // linear search over the detail rows.
    val glance = waypoints.mapIndexedNotNull { i, wp ->
        val detailRow = detail.firstOrNull { it.key == detailWaypointKey(i, wp) }
        when (detailRow) {
            is TimelineRowItem.Block -> detailRow.copy(key = "glance-" + glanceWaypointKey(i, wp))
            is TimelineRowItem.End -> detailRow.copy(key = "glance-" + glanceWaypointKey(i, wp))
            else -> null
        }
    }
    val drift = driftMinutes(waypoints)
    // When several end waypoints exist, the last one is used. With none, driftEndTime and
    // driftProjectedEnd stay null.
    val end = waypoints.lastOrNull { it.type == Waypoint.TYPE_END }
    return TimelinePrepared(
        detailRows = detail,
        glanceRows = glance,
        hasCompletions = waypoints.any { it.isBlock() && it.completed == true },
        burnRate = prep.burnRate,
        banners = bannerWarnings(prep.warnings),
        driftMin = drift,
        driftEndTime = end?.start,
        driftProjectedEnd = end?.let { projectedEnd(it.start, drift, it.dayOffset) { msg -> logger.warn(TAG, msg) }?.time },
    )
}

/**
 * The structured day's timeline: a header with the burn rate, the glance/detail toggle and reflow,
 * then the [prepared] rows and an add-block button.
 */
fun LazyListScope.waypointTimeline(
    prepared: TimelinePrepared,
    showDetail: Boolean,
    frozenSchedule: Boolean,
    actions: TimelineActions,
    energyQuickTapBlockId: BlockId?,
    onShowAddBlock: () -> Unit,
    onReflow: (() -> Unit)?,
) {
    // A single header item with a fixed key, drawn above the rows in both modes.
    item(key = "timeline-header") {
        Column(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Timeline", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // The reflow button appears only when a reflow handler is supplied.
                if (onReflow != null) TextButton(onClick = onReflow, modifier = Modifier.testTag("timeline-reflow")) { Text("Reflow from now") }
                // The icon names the mode that a tap switches to: in detail it offers glance, and
                // in glance it offers detail.
                IconButton(onClick = actions.onToggleDetail) {
                    if (showDetail) {
                        Icon(Icons.Filled.UnfoldLess, "Show glance", Modifier.testTag(TimelineTags.TOGGLE_GLANCE_ICON))
                    } else {
                        Icon(Icons.Filled.UnfoldMore, "Show detail", Modifier.testTag(TimelineTags.TOGGLE_DETAIL_ICON))
                    }
                }
            }
            val rate = prepared.burnRate
            // The burn rate stays hidden until at least one block is completed, even when the prep
            // carries a rate.
            if (prepared.hasCompletions && rate != null) {
                Text("Burn rate ${formatBurnRate(rate)} · ${burnRateDescription(rate)}", style = MaterialTheme.typography.bodySmall)
            }
            // Zero drift hides this line. Positive drift gets an explicit plus and negative keeps
            // its own minus, so 12 gives "Drift +12 min" and -5 gives "Drift -5 min". The
            // projected end is appended only when it could be computed.
            if (prepared.driftMin != 0) {
                val ends = prepared.driftProjectedEnd?.let { ", ending about $it" }.orEmpty()
                Text("Drift ${if (prepared.driftMin > 0) "+" else ""}${prepared.driftMin} min$ends", style = MaterialTheme.typography.bodySmall)
            }
            if (frozenSchedule) {
                Text("The schedule is frozen", style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag(TimelineTags.FROZEN_NOTE))
            }
            // Day-level banners use the tertiary colour, while the row warnings further down use
            // the error colour.
            prepared.banners.forEach { Text(it.message, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall) }
        }
    }
    val rows = if (showDetail) prepared.detailRows else prepared.glanceRows
    // Key of the final block in the list being shown. Only that block's CompletionEffectHost gets
    // isLastBlock set to true.
    val lastBlockKey = rows.lastOrNull { it is TimelineRowItem.Block }?.key
    rows.forEach { row ->
        item(key = row.key, contentType = row.contentType) {
            when (row) {
                is TimelineRowItem.Block -> BlockRow(row, row.key == lastBlockKey, frozenSchedule, actions, energyQuickTapBlockId)
                is TimelineRowItem.Buffer -> Text(
                    "${row.waypoint.start}  ${row.displayOverride ?: row.waypoint.label}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 4.dp, horizontal = 8.dp),
                )
                is TimelineRowItem.End -> Text("${row.waypoint.start}  ${row.waypoint.label}", modifier = Modifier.padding(8.dp))
                is TimelineRowItem.DayDivider -> Column(Modifier.padding(vertical = 4.dp)) {
                    HorizontalDivider()
                    Text(row.label, style = MaterialTheme.typography.labelSmall)
                }
                is TimelineRowItem.SuggestionSection -> HabitSuggestionSection(
                    sectionLabel = row.label,
                    uncommitted = row.uncommitted,
                    onCommitHabit = actions.onCommitHabit,
                    onCommitHabitWithDuration = { id, name, minutes -> actions.onCommitHabitWithDuration(id, name, minutes) },
                    onCompleteHabitInline = actions.onCompleteHabitInline,
                    onRetconHabit = actions.onRetconHabit,
                )
            }
            // Row warnings are drawn under every row type, after the row's own content, inside the
            // same lazy item.
            row.warnings.forEach { Text(it.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
    item(key = "timeline-add") {
        // Always the last item, so the add button follows the rows in both glance and detail mode.
        OutlinedButton(onClick = onShowAddBlock, modifier = Modifier.fillMaxWidth().testTag("timeline-add-block")) { Text("+ Add block") }
    }
}

/**
 * One block row: the content wrapped in swipe-to-complete inside an effect host, plus the energy
 * strip under the block named by energyQuickTapBlockId.
 */
@Composable
private fun BlockRow(
    row: TimelineRowItem.Block,
    isLastBlock: Boolean,
    frozen: Boolean,
    actions: TimelineActions,
    energyQuickTapBlockId: BlockId?,
) {
    val wp = row.waypoint
    val id = wp.blockId
    val done = wp.completed == true
    // The host hands its trigger to SwipeToComplete. Swiping is enabled only for a block with an
    // id that is not yet done and not frozen. Without an id there is no retcon callback, and the
    // test tag falls back to the row key.
    CompletionEffectHost(
        onRollEffect = actions.onRollEffect,
        isLastBlock = isLastBlock,
        tintColour = MaterialTheme.colorScheme.primary,
    ) { trigger ->
        SwipeToComplete(
            onComplete = { id?.let(actions.onCompleteBlock) },
            enabled = id != null && !done && !frozen,
            onRetcon = id?.let { { actions.onRetconBlock(it) } },
            onEffectTrigger = trigger,
            externalCompleted = done,
            modifier = Modifier.testTag("timeline-block-${id?.value ?: row.key}"),
        ) {
            BlockRowContent(row, actions)
        }
    }
    // The strip shows only under the block whose id matches. Its chips are never drawn as
    // selected, and each tap just reports that block and the chosen level.
    if (id != null && id == energyQuickTapBlockId) {
        Row(Modifier.padding(start = 8.dp).testTag("energy-quick-tap"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Energy after?", style = MaterialTheme.typography.labelMedium)
            ENERGY_LEVELS.forEach { level -> FilterChip(selected = false, onClick = { actions.onEnergySelected(id, level) }, label = { Text(level) }) }
            TextButton(onClick = actions.onDismissEnergy) { Text("Skip") }
        }
    }
}

/**
 * Tap dispatch, label and details for a block. menu and editingText are remembered per row, and a
 * non-null editingText is what opens the edit dialog.
 */
@Composable
private fun BlockRowContent(row: TimelineRowItem.Block, actions: TimelineActions) {
    val wp = row.waypoint
    val id = wp.blockId
    var menu by remember { mutableStateOf(false) }
    var editingText by remember { mutableStateOf<String?>(null) }
    // Save is disabled for blank text. If the block has no id, Save only closes the dialog without
    // calling onEditWaypoint.
    editingText?.let { text ->
        AlertDialog(
            onDismissRequest = { editingText = null },
            title = { Text("Edit text") },
            text = { OutlinedTextField(text, { editingText = it }, Modifier.testTag("waypoint-text-field")) },
            confirmButton = {
                TextButton(onClick = { id?.let { actions.onEditWaypoint(it, text) }; editingText = null }, enabled = text.isNotBlank()) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editingText = null }) { Text("Cancel") } },
        )
    }
    Row(
        Modifier.fillMaxWidth().clickable {
            // Completed blocks undo their completion or retcon on tap, and any other block opens
            // the editor.
            when (val tap = blockTapAction(wp)) {
                is BlockTapAction.OpenEdit -> actions.onEditBlock(tap.waypoint)
                is BlockTapAction.UndoComplete -> actions.onUndoCompleteBlock(tap.blockId)
                is BlockTapAction.UndoRetcon -> actions.onUndoRetconBlock(tap.blockId)
                // A block without an id ignores taps, whatever its state.
                BlockTapAction.None, BlockTapAction.MissingBlockId -> Unit
            }
        }.padding(vertical = 6.dp, horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.width(56.dp)) {
            // A late block shows its planned start in the error colour, and the projected time
            // goes under it with a "~" prefix.
            Text(wp.start, style = MaterialTheme.typography.labelLarge, color = if (row.isLate) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            row.eta?.projectedTime?.let { Text("~$it", style = MaterialTheme.typography.labelSmall) }
        }
        Column(Modifier.weight(1f)) {
            // The time anchor is removed first and then [NEEDED]. For example, "Gym @0930
            // [NEEDED]" becomes "Gym  [NEEDED]", then "Gym" once the token is dropped and the
            // spaces are collapsed and trimmed.
            Text(
                stripNeededToken(stripAtTime(wp.label)),
                textDecoration = if (wp.completed == true) TextDecoration.LineThrough else null,
            )
            // Null entries are dropped and the rest are joined with " · ", such as "45 min ·
            // late". Both duration parts are absent when durationMin is null.
            val details = listOfNotNull(
                wp.durationMin?.let { "$it min" },
                wp.durationMin?.let { deltaLabel(it, wp.actualMin) },
                if (row.isLate) "late" else null,
                if (row.isPastMidnight) "past midnight" else null,
                if (wp.retcon == true) "retconned" else null,
            )
            if (details.isNotEmpty()) Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        }
        if (id != null) {
            // A block with no load shows and cycles from "medium".
            AssistChip(onClick = { actions.onCycleBlockLoad(id, wp.load ?: "medium") }, label = { Text(wp.load ?: "medium") })
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "Block actions") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Every menu item closes the menu before running its action.
                    DropdownMenuItem(text = { Text("Edit") }, onClick = { menu = false; actions.onEditBlock(wp) })
                    // editableText's warnings go to the default logger, because this composable is
                    // given no logger.
                    DropdownMenuItem(text = { Text("Edit text") }, onClick = { menu = false; editingText = editableText(wp) { DojoLogger.default.warn(TAG, it) } })
                    DropdownMenuItem(text = { Text("→ tomorrow") }, onClick = { menu = false; actions.onRescheduleTomorrow(wp) })
                    DropdownMenuItem(text = { Text("Delete") }, onClick = { menu = false; actions.onDeleteWaypoint(wp) })
                }
            }
        }
    }
}

/**
 * The day's appointment rows: tapping one asks [actions] to edit it; when [editable], rows can also
 * be swiped complete. Ends with a button that opens the add dialog.
 */
fun LazyListScope.appointmentsSection(
    blocks: List<Waypoint>,
    editable: Boolean,
    actions: TimelineActions,
    onShowAddBlock: () -> Unit,
) {
    // Appointments are drawn with no time-anchor editing dialog, no effect host and no energy
    // strip.
    item(key = "appointments-title") { Text("Appointments", style = MaterialTheme.typography.titleMedium) }
    blocks.forEachIndexed { i, wp ->
        item(key = "appointment-" + detailWaypointKey(i, wp)) {
            val id = wp.blockId
            // The row content is shared by both the swipeable branch and the plain branch below.
            val row = @Composable {
                Row(
                    Modifier.fillMaxWidth().clickable { actions.onEditBlock(wp) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The written anchor time is preferred, and the computed start is shown only
                    // when there is no anchor.
                    Text(wp.anchor ?: wp.start, modifier = Modifier.width(56.dp), style = MaterialTheme.typography.labelLarge)
                    Text(
                        stripNeededToken(stripAtTime(wp.label)),
                        modifier = Modifier.weight(1f),
                        textDecoration = if (wp.completed == true) TextDecoration.LineThrough else null,
                    )
                    wp.durationMin?.let { Text("$it min", style = MaterialTheme.typography.bodySmall) }
                }
            }
            // Swiping is offered only on an editable day for a block with an id. Otherwise the row
            // is a plain box whose test tag falls back to the list index.
            if (editable && id != null) {
                SwipeToComplete(
                    onComplete = { actions.onCompleteBlock(id) },
                    enabled = wp.completed != true,
                    externalCompleted = wp.completed == true,
                    modifier = Modifier.testTag("appointment-${id.value}"),
                ) { row() }
            } else {
                Box(Modifier.testTag("appointment-${id?.value ?: i}")) { row() }
            }
        }
    }
    item(key = "appointments-add") {
        TextButton(onClick = onShowAddBlock, modifier = Modifier.fillMaxWidth()) { Text("+ Add appointment") }
    }
}

/**
 * Minimal mode's habits: the committed ones with their tick and an uncommit action, then the
 * others by urgency, each committed by a tap.
 */
fun LazyListScope.habitGarden(model: HabitGardenModel, actions: TimelineActions) {
    item(key = "garden-title") { Text("Habits", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp)) }
    model.committed.forEach { habit ->
        item(key = "garden-committed-${habit.blockId.value}") {
            Row(Modifier.fillMaxWidth().testTag("garden-habit-${habit.name}"), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the chip ticks the habit; the "✓" prefix and the selected state follow
                // habit.ticked.
                FilterChip(
                    selected = habit.ticked == true,
                    onClick = { actions.onTickHabit(habit.blockId) },
                    label = { Text(if (habit.ticked == true) "✓ ${habit.name}" else habit.name) },
                    modifier = Modifier.weight(1f),
                )
                // Shown as done against the target, such as "3/28".
                Text("${habit.completed}/${habit.target}", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { actions.onUncommitHabit(habit.blockId) }) { Text("Uncommit") }
            }
        }
    }
    // Each urgency group is one lazy item holding all of its habits.
    model.unselectedByUrgency.forEach { (urgency, habits) ->
        item(key = "garden-urgency-$urgency") {
            Column {
                // The urgency's name lower-cased with its first letter capitalised, so HIGH shows
                // as "High".
                Text(urgency.name.lowercase().replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.labelMedium)
                // A tap here commits with a null duration.
                habits.forEach { habit: HabitInfo ->
                    TextButton(onClick = { actions.onCommitHabit(habit.blockId, null) }) { Text("+ ${habit.name}") }
                }
            }
        }
    }
}

/** The fields of [edited] that differ from [original]; a cleared start or description is sent as "". */
fun sparseBlockEditChanges(original: Waypoint, edited: BlockDef): BlockEditChanges = BlockEditChanges(
    label = edited.label.takeIf { it != stripNeededToken(stripAtTime(original.label)) },
    blockType = edited.blockType.takeIf { it != (original.blockType ?: BlockDef.TYPE_TIMEBOX) },
    startAt = when {
        // A null field means unchanged. The label is compared with the original label after its
        // time anchor and [NEEDED] token are removed. A missing blockType counts as TIMEBOX.
        // startAt is compared with the anchor, not the start: an equal value gives null, a cleared
        // value gives "" so it differs from unchanged, and anything else is the new value.
        edited.startAt == original.anchor -> null
        edited.startAt == null -> ""
        else -> edited.startAt
    },
    durationMin = edited.durationMin.takeIf { it != original.durationMin },
    load = edited.load.takeIf { it != original.load },
    description = when {
        // Same three-way rule as startAt. travel is sent only when it changed, and a false travel
        // against an original null counts as no change.
        edited.description == original.description -> null
        edited.description == null -> ""
        else -> edited.description
    },
    travel = edited.travel.takeIf { it != original.travel && !(it == false && original.travel == null) },
)

/** Which body a day shows: the dashboard once its ritual is done; before that the ritual on the
 * live day, the planning view on a later day, and an empty page on a past one. */
fun dailyBodyRoute(prep: DailyPrep?, viewedDate: LocalDate, serverToday: LocalDate?): DailyBody {
    // With no server date, the viewed date counts as today, so any day whose prep has no ritual
    // yet goes to the wizard.
    val today = serverToday ?: viewedDate
    return when {
        // A recorded day mode or check-in means the ritual is done, and this wins even on past or
        // future dates.
        prep != null && (prep.dayMode != null || prep.kagami != null) -> DailyBody.Dashboard(prep)
        prep != null && viewedDate == today -> DailyBody.Wizard
        // A past date whose prep has no ritual, and any date with no prep at all, land on
        // EmptyPast.
        prep != null && viewedDate.isAfter(today) -> DailyBody.Appointments(prep)
        else -> DailyBody.EmptyPast(viewedDate)
    }
}

/**
 * Weekday name, unpadded day number and full month name, in English through Locale.UK.
 */
private val EMPTY_PAST_DATE = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)

@Composable
fun EmptyPastBody(date: LocalDate, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().padding(32.dp).testTag(DailyBodyTags.EMPTY_PAST), contentAlignment = Alignment.Center) {
        EmptyStateText("No ritual was recorded on ${date.format(EMPTY_PAST_DATE)}.")
    }
}

@Composable
fun EmptyStateText(text: String) {
    // Also used by EmptyPastBody, so both share this style and padding.
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 8.dp))
}
