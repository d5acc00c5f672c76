/*
 * Keeps the most recent log lines in a bounded queue and drops the oldest when it is full. Every
 * method is synchronized, so appends and snapshots from different threads never interleave.
 */
package me.raltatia.dojo2core.kernel.log

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class DebugRingBuffer(private val maxEntries: Int = MAX_ENTRIES) {
    private val buffer = ArrayDeque<String>(maxEntries)
    /**
     * This counter is not reset by clear, so numbering continues across clears.
     */
    private var seq = 0L

    @Synchronized fun append(tag: String, message: String) {
        val ts = LocalDateTime.now().format(TIMESTAMP_FORMAT)
        val entry = "${seq++} $ts [${Thread.currentThread().name}] [$tag] $message"
        // At capacity 500, the 501st append evicts the oldest entry before it adds the new one.
        if (buffer.size >= maxEntries) buffer.removeFirst()
        buffer.addLast(entry)
    }

    @Synchronized fun snapshot(): List<String> = buffer.toList()

    @Synchronized fun clear() = buffer.clear()

    companion object {
        const val MAX_ENTRIES = 500
        private val TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
    }
}
