package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.model.TaskDue

/**
 * One-shot undo event.
 *
 * [message] is the undo toast text, [task] the affected task, [index] its list position, and
 * [undo] the optional restore closure.
 */
data class TaskUndoEvent(
    val message: String,
    val task: TaskDue,
    val index: Int,
    val undo: (() -> Unit)?,
)
