package me.raltatia.dojo2core.platform.log

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.log.DebugLog

/**
 * The Android [DojoLogger] — [AndroidLogcatSink] mirrored with [DebugLog].
 */
public val AndroidLogger: DojoLogger = MirroringLogger(AndroidLogcatSink, DebugLog)
