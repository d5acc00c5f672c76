@file:JvmName("RoomSyncDailyRitualRepositoryKt")

package me.raltatia.dojo2daily.data.repository

/**
 * Private to this file, so other files in the package cannot use it.
 */
private const val TAG = "RoomSyncDailyRitualRepository"
