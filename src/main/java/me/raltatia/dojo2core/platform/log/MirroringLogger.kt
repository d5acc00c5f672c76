package me.raltatia.dojo2core.platform.log

import me.raltatia.dojo2core.kernel.log.DebugRingBuffer
import me.raltatia.dojo2core.kernel.log.DojoLogger

/** Passes every line on to [sink] and appends it to [buffer], where the Debug log screen reads it. */
class MirroringLogger(
    private val sink: DojoLogger,
    private val buffer: DebugRingBuffer,
) : DojoLogger {
    override fun debug(tag: String, message: String) {
        sink.debug(tag, message)
        buffer.append(tag, "D $message")
    }

    override fun info(tag: String, message: String) {
        sink.info(tag, message)
        buffer.append(tag, "I $message")
    }

    override fun warn(tag: String, message: String) {
        sink.warn(tag, message)
        buffer.append(tag, "W $message")
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        sink.error(tag, message, throwable)
        buffer.append(tag, "E $message" + (throwable?.let { ": $it" } ?: ""))
    }
}
