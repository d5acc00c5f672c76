/*
 * Defines the queue-row states and their lowercase storage strings, which the DAO's SQL literals
 * such as 'in_flight' match.
 */
package me.raltatia.dojo2core.syncroom

/** Lifecycle status of a [PendingOperationEntity]. */
public enum class OperationStatus {
    PENDING,
    IN_FLIGHT,
    FAILED,
    ;

    public fun toStorageValue(): String = name.lowercase()

    public companion object {
        // Matching ignores case; unknown strings throw IllegalArgumentException.
        public fun fromStorageValue(value: String): OperationStatus =
            entries.find { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown OperationStatus: '$value'")
    }
}
