package me.raltatia.dojo2core.platform.log

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.log.debugLog

/**
 * The Android [DojoLogger] — [AndroidLogcatSink] mirrored with [debugLog].
 */
public val AndroidLogger: DojoLogger = MirroringLogger(AndroidLogcatSink, debugLog)
