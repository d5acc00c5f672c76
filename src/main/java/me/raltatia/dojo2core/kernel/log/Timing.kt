/*
 * Times a block and logs how many milliseconds it took. While disabled, it runs the block with no
 * timing or logging.
 */
package me.raltatia.dojo2core.kernel.log

object Timing {
    @Volatile var enabled: Boolean = false

    inline fun <T> measure(
        tag: String,
        label: String,
        logger: DojoLogger = DojoLogger.default,
        block: () -> T,
    ): T {
        if (!enabled) return block()
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            // Integer division truncates, so a 1.9 ms block logs as 0ms. Because this runs in
            // finally, a block that throws is still logged.
            val ms = (System.nanoTime() - start) / 1_000_000L
            logger.info(tag, "timing: $label took ${ms}ms")
        }
    }
}
