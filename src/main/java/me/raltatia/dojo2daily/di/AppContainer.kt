package me.raltatia.dojo2daily.di

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlin.jvm.Volatile
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.SettingsRepository
import me.raltatia.dojo2core.net.ApiClient
import me.raltatia.dojo2core.net.wireJson
import me.raltatia.dojo2core.platform.settings.CoreSettingsStore
import me.raltatia.dojo2core.platform.settings.coreSettingsDataStore
import me.raltatia.dojo2daily.BuildConfig
import me.raltatia.dojo2daily.data.effects.DataStoreLegendaryCooldownStore
import me.raltatia.dojo2daily.data.effects.LegendaryCooldownStore
import me.raltatia.dojo2daily.data.effects.effectStateDataStore
import me.raltatia.dojo2daily.data.local.DojoDatabase
import me.raltatia.dojo2daily.data.reflect.DataStoreReflectDraftStore
import me.raltatia.dojo2daily.data.reflect.ReflectDraftStore
import me.raltatia.dojo2daily.data.reflect.reflectDraftDataStore
import me.raltatia.dojo2daily.data.remote.domainLabelConverterRegistry
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.repository.RoomSyncDailyRitualRepository
import me.raltatia.dojo2daily.data.sync.DojoWorkerFactory
import me.raltatia.dojo2daily.data.sync.rebuildRitualApi
import me.raltatia.dojo2daily.data.sync.SyncScheduler
import me.raltatia.dojo2daily.domain.model.SyncFailure
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Hand-rolled DI container.
 *
 * Owns the settings store, the Room [DojoDatabase], the [SyncScheduler], the
 * app-scoped draft and cooldown stores and the [DojoWorkerFactory], and builds
 * the [RitualApi] and [DailyRitualRepository] instances.
 *
 * The [RitualApi] instance is held as a [Volatile] var that starts null and is
 * set from outside this container.
 */
class AppContainer(context: Context) {

    /** Persistent settings store — single instance backed by DataStore. */
    val settingsStore: SettingsRepository = CoreSettingsStore(coreSettingsDataStore(context))

    /** The app-scoped Room database instance. */
    val database: DojoDatabase = DojoDatabase.create(context)

    /**
     * App-scoped WorkManager enqueuer, shared by the repository built here and
     * by callers of this container.
     */
    val syncScheduler: SyncScheduler = SyncScheduler(context)

    /** App-scoped instance of the DataStore-backed [ReflectDraftStore]. */
    val reflectDraftStore: ReflectDraftStore =
        DataStoreReflectDraftStore(context.reflectDraftDataStore())

    /**
     * App-scoped coroutine scope for the cooldown store.
     * SupervisorJob so a single child failure does not cancel sibling coroutines.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * App-scoped instance of the [DataStoreLegendaryCooldownStore], shared by
     * all consumers so they read the same DataStore.
     */
    val legendaryCooldownStore: LegendaryCooldownStore =
        DataStoreLegendaryCooldownStore(effectStateDataStore(context), scope = appScope)

    /**
     * Hot stream of sync failures, published through [notifySyncFailure].
     * The buffer holds up to 8 events (`extraBufferCapacity = 8`).
     *
     * The flow is exposed as a SharedFlow (not StateFlow) — sync failures are
     * transient notifications, not state. New collectors do NOT see the
     * historic events; they only see failures from the moment they subscribe.
     */
    private val _syncFailures =
        MutableSharedFlow<SyncFailure>(extraBufferCapacity = 8)
    /**
     * This is the same flow object, typed as read-only, so only `notifySyncFailure` can emit. The
     * repository built below receives this same stream.
     */
    val syncFailures: SharedFlow<SyncFailure> =
        _syncFailures

    /**
     * Publish a sync failure to [syncFailures].
     *
     * [MutableSharedFlow.tryEmit] never suspends; when the buffer is full the
     * failure is dropped and a warning is logged.
     */
    fun notifySyncFailure(failure: SyncFailure) {
        // `tryEmit` does not suspend, so this can be called from any thread without a coroutine.
        // With no collectors, `tryEmit` returns true and the failure is discarded without a
        // warning. With collectors, it returns false only once the slowest one is 8 events behind,
        // so the ninth unread failure is the first dropped.
        if (!_syncFailures.tryEmit(failure)) {
            // Only the operation id is logged; the rest of the dropped failure is lost.
            DojoLogger.default.warn(
                TAG,
                "syncFailures buffer full — dropped ${failure.opId}",
            )
        }
    }

    /**
     * [DojoWorkerFactory] wired with the database, the current [ritualApi],
     * [notifySyncFailure] as failure sink, and a rebuild of the API from the
     * stored settings via [buildApi].
     */
    val workerFactory: DojoWorkerFactory =
        DojoWorkerFactory(
            database = database,
            ritualApiProvider = { ritualApi },
            failureNotifier = ::notifySyncFailure,
            rebuildApi = {
                rebuildRitualApi(settingsStore, ::buildApi)
            },
        )

    /** Holds the current [RitualApi] implementation; null until set. */
    @Volatile
    var ritualApi: RitualApi? = null

    /**
     * Builds and returns a [RitualApi] implementation.
     *
     * @param baseUrl server base URL, normalised by [ApiClient].
     * @param apiKeyProvider lambda that returns the current API key on each
     *   HTTP request.
     */
    fun buildApi(
        baseUrl: String,
        apiKeyProvider: () -> String?,
    ): RitualApi =
        Retrofit.Builder()
            .baseUrl(ApiClient.normaliseBaseUrl(baseUrl))
            .client(ApiClient.buildHttpClient(apiKeyProvider, null, BuildConfig.DEBUG))
            .addConverterFactory(domainLabelConverterRegistry)
            .addConverterFactory(wireJson.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(RitualApi::class.java)

    /**
     * Builds the app's [DailyRitualRepository] — the Room-backed outbox
     * implementation.
     */
    fun buildDailyRepository(api: RitualApi): DailyRitualRepository =
        RoomSyncDailyRitualRepository(
            cacheDao = database.dailyRitualDao(),
            pendingDao = database.pendingOperationDao(),
            api = api,
            syncScheduler = syncScheduler,
            syncFailures = syncFailures,
        )
}

private const val TAG = "AppContainer"
