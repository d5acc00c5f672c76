/*
 * Three-level enum that kotlinx.serialization writes by constant name, so renaming a constant
 * changes its encoded value.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
enum class HabitUrgencyDto {
    NEEDED,
    TIGHT,
    OPTIONAL
}
