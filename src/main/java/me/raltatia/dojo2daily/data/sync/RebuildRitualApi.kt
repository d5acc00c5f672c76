package me.raltatia.dojo2daily.data.sync

import kotlinx.coroutines.flow.first
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.SettingsRepository
import me.raltatia.dojo2core.platform.shell.rebindApiOrNull
import me.raltatia.dojo2daily.data.remote.RitualApi

/**
 * Rebuilds a [RitualApi] from the current settings in [settings] through [buildApi]; null when
 * none can be bound.
 */
suspend fun rebuildRitualApi(
  settings: SettingsRepository,
  buildApi: (baseUrl: String, tokenProvider: () -> String?) -> RitualApi,
  logger: DojoLogger = DojoLogger.default,
): RitualApi? = rebindApiOrNull(settings.settings.first(), logger, buildApi)
