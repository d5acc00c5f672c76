package me.raltatia.dojo2daily.domain.repository

/**
 * A field's intent in a patch: leave it [Unset], [Clear] it, or set a [Value].
 */
sealed class FieldEdit<out T> {
    /** Leave the field untouched. */
    data object Unset : FieldEdit<Nothing>()

    /** Clear the field. */
    data object Clear : FieldEdit<Nothing>()

    /** Overwrite the field with a concrete value. */
    data class Value<T>(val value: T) : FieldEdit<T>()
}
