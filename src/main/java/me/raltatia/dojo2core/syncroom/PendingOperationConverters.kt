/*
 * Lets Room store OperationStatus columns as lowercase text and read them back, delegating both
 * directions to the enum's storage helpers.
 */
package me.raltatia.dojo2core.syncroom

import androidx.room.TypeConverter

/** Room type converters for the [OperationStatus] enum. */
public class PendingOperationConverters {
    @TypeConverter
    public fun fromOperationStatus(value: OperationStatus): String = value.toStorageValue()

    @TypeConverter
    public fun toOperationStatus(value: String): OperationStatus = OperationStatus.fromStorageValue(value)
}
