package me.raltatia.dojo2core.kernel.log

/**
 * The logging facade of core and app. [default] is the process-wide logger: [stderr] until the
 * app installs its Android logger at startup.
 */
interface DojoLogger {
    fun debug(tag: String, message: String)
    fun info(tag: String, message: String)
    fun warn(tag: String, message: String)
    fun error(tag: String, message: String, throwable: Throwable? = null)

    companion object {
        /** Writes each line to standard error; the logger outside Android and in tests. */
        val stderr: DojoLogger = object : DojoLogger {
            override fun debug(tag: String, message: String) = write("D", tag, message, null)
            override fun info(tag: String, message: String) = write("I", tag, message, null)
            override fun warn(tag: String, message: String) = write("W", tag, message, null)
            override fun error(tag: String, message: String, throwable: Throwable?) =
                write("E", tag, message, throwable)

            private fun write(level: String, tag: String, message: String, throwable: Throwable?) {
                System.err.println("$level/$tag: $message")
                throwable?.printStackTrace()
            }
        }

        @Volatile var default: DojoLogger = stderr
    }
}
