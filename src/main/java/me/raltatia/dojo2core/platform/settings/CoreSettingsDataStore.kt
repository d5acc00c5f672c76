package me.raltatia.dojo2core.platform.settings

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

import me.raltatia.dojo2core.kernel.log.DojoLogger

/**
 * Private to this file, so it can share its value with the tag in CoreSettingsStore without a
 * clash.
 */
private const val TAG = "SettingsStore"

/**
 * Process-wide core-settings DataStore singleton.
 *
 * [preferencesDataStore] allows only one DataStore per file per process, so the delegate
 * is a single top-level `Context` extension property and every caller goes through
 * [coreSettingsDataStore].
 *
 * A corrupt file is replaced with empty preferences via [ReplaceFileCorruptionHandler] and the
 * event logged.
 */
private val Context.dojoSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "dojo_settings",
    corruptionHandler =
        ReplaceFileCorruptionHandler { e ->
            DojoLogger.default.error(TAG, "dojo_settings corrupt — resetting to defaults", e)
            // Replacing the file with empty preferences drops every stored setting, so readers see
            // their defaults after a corruption.
            emptyPreferences()
        },
)

/** The shared core-settings DataStore — lazy, process-wide, one file. */
public fun coreSettingsDataStore(context: Context): DataStore<Preferences> = context.dojoSettingsDataStore
