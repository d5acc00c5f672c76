package me.raltatia.dojo2core.kernel.sync

/**
 * The outcome of a remote read. Transport failures, unexpected HTTP codes, and malformed
 * bodies are reported by value.
 */
sealed interface ReadOutcome<out T> {
    data class Success<T>(val value: T) : ReadOutcome<T>

    /**
     * No body arrived, so unlike Malformed there is no cause to carry.
     */
    data object EmptyBody : ReadOutcome<Nothing>

    data class HttpStatus(val code: Int) : ReadOutcome<Nothing>

    data class Malformed(val cause: Throwable) : ReadOutcome<Nothing>

    data class Transport(val cause: Throwable) : ReadOutcome<Nothing>
}
