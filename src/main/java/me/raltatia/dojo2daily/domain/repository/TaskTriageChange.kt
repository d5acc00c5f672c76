/*
 * Describes a triage change for one task, keyed by id; every other field defaults to null.
 */
package me.raltatia.dojo2daily.domain.repository

import java.time.LocalDate

data class TaskTriageChange(
    val id: String,
    val state: String? = null,
    val due: LocalDate? = null,
    val role: String? = null,
    val section: String? = null,
)
