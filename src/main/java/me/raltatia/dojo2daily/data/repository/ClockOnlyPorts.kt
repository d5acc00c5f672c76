/*
 * Gives one object that fills the cache, codec, fetcher and outbox-query ports with Unit as both
 * key and document type, so it can be passed where those four ports are required. It keeps no
 * state and needs no call order, because each method fails at once.
 */
package me.raltatia.dojo2daily.data.repository

import kotlinx.coroutines.flow.Flow
import me.raltatia.dojo2core.kernel.sync.ReadOutcome
import me.raltatia.dojo2core.syncroom.CachedDocument
import me.raltatia.dojo2core.syncroom.DocumentCache
import me.raltatia.dojo2core.syncroom.DocumentCodec
import me.raltatia.dojo2core.syncroom.DocumentFetcher
import me.raltatia.dojo2core.syncroom.OutboxQuery

/**
 * Stub-Implementierung aller vier syncroom-Ports
 * ([DocumentCache], [DocumentCodec], [DocumentFetcher], [OutboxQuery]).
 * Jeder Aufruf wirft eine [IllegalStateException].
 */
internal object ClockOnlyPorts :
    DocumentCache<Unit>,
    DocumentCodec<Unit>,
    DocumentFetcher<Unit, Unit>,
    OutboxQuery<Unit> {
    /**
     * The error is raised on the call itself, not later when the flow is collected.
     */
    override fun observe(key: Unit): Flow<CachedDocument?> = error("ClockOnlyPorts: unreachable")
    override suspend fun get(key: Unit): CachedDocument? = error("ClockOnlyPorts: unreachable")
    /**
     * put and delete declare no return type, so their type is inferred as Nothing from error().
     */
    override suspend fun put(key: Unit, serialized: String, fetchedAt: Long) = error("ClockOnlyPorts: unreachable")
    override suspend fun delete(key: Unit) = error("ClockOnlyPorts: unreachable")

    override fun encode(document: Unit): String = error("ClockOnlyPorts: unreachable")
    override fun decode(serialized: String): Unit = error("ClockOnlyPorts: unreachable")

    /**
     * No ReadOutcome is ever returned; the failure surfaces as an exception.
     */
    override suspend fun fetch(key: Unit): ReadOutcome<Unit> = error("ClockOnlyPorts: unreachable")

    override suspend fun pendingCountForKey(key: Unit): Int = error("ClockOnlyPorts: unreachable")
    /**
     * Throws on the call rather than emitting anything.
     */
    override fun observePendingCount(): Flow<Int> = error("ClockOnlyPorts: unreachable")
}
