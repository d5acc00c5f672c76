package me.raltatia.dojo2daily.data.reflect

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/** The evening reflection being written, kept so that leaving the tab loses nothing. */
@Serializable
data class ReflectDraft(
    /** The reflection's day (ISO); a draft of another day is stale. */
    val date: String,
    /** Today's tasks ticked as done. */
    val completed: List<String> = emptyList(),
    /** Why each task not done stayed open. */
    val reasons: Map<String, String> = emptyMap(),
    val energy: String? = null,
    val wins: String = "",
    val themes: String = "",
    val tomorrowIntent: String = "",
)

/** Keeps one [ReflectDraft]; reads answer only for the given day. */
interface ReflectDraftStore {
    fun observeFor(date: String): Flow<ReflectDraft?>
    suspend fun restoreFor(date: String): ReflectDraft?
    suspend fun saveDraft(draft: ReflectDraft)
    suspend fun clearDraft()
}

private val Context.reflectDraftStoreFile: DataStore<Preferences> by preferencesDataStore(name = "reflect_draft")

/** The process-wide DataStore of the reflect draft. */
fun Context.reflectDraftDataStore(): DataStore<Preferences> = reflectDraftStoreFile
