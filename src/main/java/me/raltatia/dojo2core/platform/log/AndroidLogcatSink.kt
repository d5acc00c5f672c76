/*
 * Forwards each DojoLogger level to the matching android.util.Log call with tag and message
 * unchanged; only error passes a throwable on, which Log.e accepts as null.
 */
package me.raltatia.dojo2core.platform.log

import android.util.Log

import me.raltatia.dojo2core.kernel.log.DojoLogger

/** A [DojoLogger] that writes to Logcat. */
object AndroidLogcatSink : DojoLogger {
    override fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    override fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
