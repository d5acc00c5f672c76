package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.FlowCollector

// Emits an initial Unit so the state flow starts loading on subscription.
internal suspend fun FlowCollector<Unit>.emitOnStart() {
    // One Unit per call. It carries no data; only the emission itself matters.
    emit(Unit)
}
