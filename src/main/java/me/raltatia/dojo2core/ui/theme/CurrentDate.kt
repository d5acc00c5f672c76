package me.raltatia.dojo2core.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.delay

/**
 * Live-Tagesdatum, das zur lokalen Mitternacht von selbst weiterrückt.
 *
 * Eine [LaunchedEffect]-Coroutine schläft in einer Schleife bis zur nächsten
 * Mitternacht (siehe [millisUntilNextMidnight]) und liest dann das Datum neu.
 * Bei [Lifecycle.Event.ON_RESUME] wird [now] ebenfalls neu gelesen.
 *
 * [now] liefert die aktuelle Wandzeit.
 */
@Composable
fun rememberCurrentDate(now: () -> LocalDateTime = LocalDateTime::now): LocalDate {
    // Lets the long-running loop read the latest now without being restarted.
    val currentNow by rememberUpdatedState(now)
    var today by remember { mutableStateOf(now().toLocalDate()) }
    // Beim Fortsetzen das Datum neu lesen, etwa nach Uhrsprüngen während der Pause.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        today = currentNow().toLocalDate()
    }
    // Keyed on today, so every date change, from the loop or from resume, restarts the loop with a
    // new delay.
    LaunchedEffect(today) {
        while (true) {
            delay(millisUntilNextMidnight(currentNow()))
            today = currentNow().toLocalDate()
        }
    }
    return today
}

/**
 * Millisekunden bis zur nächsten lokalen Mitternacht, mindestens 1.
 */
fun millisUntilNextMidnight(now: LocalDateTime): Long {
    val nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay()
    // Less than 1 ms before midnight, toMillis truncates to 0. Example: 0.5 ms left gives 0. The
    // floor of 1 keeps the loop from running again with no delay.
    return Duration.between(now, nextMidnight).toMillis().coerceAtLeast(1)
}
