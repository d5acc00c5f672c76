package me.raltatia.dojo2daily.domain.model

/** A task due. */
data class TaskDue(
    val task: String,
    val role: String? = null,
    val due: String,
    val id: String? = null,
    val daysOverdue: Int? = null,
)
