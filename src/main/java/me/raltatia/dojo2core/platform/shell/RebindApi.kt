package me.raltatia.dojo2core.platform.shell

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.CoreSettings

private const val TAG = "ApiRebind"

/**
 * Builds an API handle from the configured server URL, or returns null when none is configured.
 *
 * A null or blank server URL yields null without calling [build]. An [IllegalArgumentException]
 * thrown by [build] (a malformed URL) is logged and also yields null rather than propagating.
 *
 * @param settings the settings whose server URL and API key feed [build].
 * @param logger where a malformed URL is reported.
 * @param build maps the server URL and an API-key provider to a handle.
 */
public fun <T> rebindApiOrNull(
    settings: CoreSettings,
    logger: DojoLogger = DojoLogger.default,
    build: (serverUrl: String, secretKeyProvider: () -> String?) -> T?,
): T? {
    // Read once, so the blank check and build see the same value.
    val url = settings.serverUrl
    // A whitespace-only URL counts as not configured, the same as null.
    return if (url.isNullOrBlank()) {
        null
    } else {
        try {
            // The key is passed as a provider that re-reads settings on each call, so a later key
            // change is seen without rebuilding the handle.
            build(url) { settings.apiKey }
        } catch (e: IllegalArgumentException) {
            // A malformed URL is logged and the rebind degrades to null
            logger.error("ApiRebind", "Malformed server URL '$url' — degrading to NotConfigured", e)
            // Only IllegalArgumentException degrades to null; any other exception from build
            // propagates to the caller.
            null
        }
    }
}
