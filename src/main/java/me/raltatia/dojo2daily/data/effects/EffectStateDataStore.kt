package me.raltatia.dojo2daily.data.effects

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

import me.raltatia.dojo2core.kernel.log.DojoLogger

/**
 * Same tag as DataStoreLegendaryCooldownStore, so a corruption reset logs under the same name as
 * the store's read and write failures.
 */
private const val TAG = "LegendaryCooldownStore"

// A corrupt file is logged and replaced with empty preferences so the
// DataStore keeps working instead of throwing on every read.
private val Context.effectStateDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "effect_state",
    corruptionHandler = ReplaceFileCorruptionHandler(produceNewData = { e ->
        DojoLogger.default.error(TAG, "effect_state file corrupt — resetting to empty", e)
        emptyPreferences()
    }),
)

/** Singleton accessor for the `effect_state` DataStore. */
fun effectStateDataStore(context: Context): DataStore<Preferences> = context.effectStateDataStore
