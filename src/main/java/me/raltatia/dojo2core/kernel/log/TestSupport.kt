/*
 * Restores shared logging state between tests: the stderr logger, an empty debug buffer and timing
 * turned off.
 */
package me.raltatia.dojo2core.kernel.log

public fun resetForTests() {
    DojoLogger.default = DojoLogger.stderr
    DebugLog.clear()
    Timing.enabled = false
}
