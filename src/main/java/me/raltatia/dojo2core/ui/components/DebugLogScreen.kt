package me.raltatia.dojo2core.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.raltatia.dojo2core.kernel.log.DebugLog

/**
 * **Debug > Log** – shows the in-memory [DebugLog] ring buffer as
 * monospace lines. Toolbar: refresh (re-snapshot), copy
 * to clipboard (full joined buffer), clear. Shows "(empty)" when the
 * buffer is empty.
 *
 * The toolbar holds the global refresh, copy-all and clear actions for
 * the entire log. The clipboard write goes through Compose's
 * [LocalClipboardManager].
 */
@Composable
fun DebugLogScreen(
    modifier: Modifier = Modifier,
) {
    // Re-derive the snapshot every time the user hits refresh; the
    // outer key (refreshTick) is what forces a fresh `debugLog.snapshot()`
    // call instead of `remember` returning the cached value.
    var refreshTick by remember { mutableIntStateOf(0) }
    // Entries written to the log after this snapshot stay hidden until Refresh or Clear bumps
    // refreshTick, because the screen does not observe the buffer.
    val lines = remember(refreshTick) { DebugLog.snapshot() }
    // Built from the same snapshot, so Copy gives exactly the lines on screen. It is re-joined on
    // every recomposition, not only on refresh.
    val joined = lines.joinToString("\n")
    val clipboard = LocalClipboardManager.current

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(8.dp),
    ) {
        // ── Toolbar ───────────────────────────────────────────────────
        Row(
            modifier = Modifier.padding(bottom = 8.dp),
        ) {
            Button(onClick = { refreshTick++ }) { Text("Refresh") }
            // With an empty buffer this copies an empty string, not the "(empty)" placeholder.
            OutlinedButton(
                onClick = {
                    clipboard.setText(AnnotatedString(joined))
                },
                modifier = Modifier.padding(start = 8.dp),
            ) { Text("Copy") }
            // The tick bump is needed because clear() alone leaves the remembered snapshot showing
            // stale lines. The re-read runs on the next recomposition, after clear() has finished.
            OutlinedButton(
                onClick = {
                    DebugLog.clear()
                    refreshTick++
                },
                modifier = Modifier.padding(start = 8.dp),
            ) { Text("Clear") }
        }

        // This counts the snapshot, so it can lag behind the live buffer.
        Text(
            text = "${lines.size} entries",
            modifier = Modifier.padding(bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )

        // ── Body – monospace text, scrollable both ways ───────────────
        Text(
            text = if (lines.isEmpty()) "(empty)" else joined,
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .horizontalScroll(rememberScrollState()),
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 14.sp,
        )
    }
}
