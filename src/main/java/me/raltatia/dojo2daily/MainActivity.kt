package me.raltatia.dojo2daily

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.time.format.DateTimeParseException
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.CoreSettings
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2core.ui.theme.DojoTheme
import me.raltatia.dojo2core.ui.theme.orOsDefault
import me.raltatia.dojo2core.ui.theme.rememberCurrentDate

private const val TAG = "MainActivity"

/**
 * Intent extra that overrides the date driving the theme (honoured in debug builds only),
 * e.g. `--es dojo_theme_date 2026-01-02`.
 */
const val THEME_DATE_EXTRA = "dojo_theme_date"

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val container = (application as DojoDailyApp).container
        val themeDateOverride = intent.getStringExtra(THEME_DATE_EXTRA)

        setContent {
            val context = LocalContext.current
            // Themes with default CoreSettings until the store emits its first value.
            val settings by container.settingsStore.settings.collectAsState(initial = CoreSettings())

            // The theme uses the persisted motion level, else the OS default.
            val motionLevel = remember(settings.motionLevel, context) {
                resolveMotionLevel(settings, context)
            }
            // Evaluated on every composition, so a live date change still applies when no override
            // is given.
            val currentDate = resolveThemeDate(themeDateOverride, BuildConfig.DEBUG, rememberCurrentDate())

            DojoTheme(
                date = currentDate,
                motionLevel = motionLevel,
            ) {
                App()
            }
        }
    }
}

/** The product motion level: the persisted override, else the OS default. */
internal fun resolveMotionLevel(settings: CoreSettings, context: Context): MotionLevel =
    settings.motionLevel.orOsDefault(context)

/**
 * The date driving the theme. In debug builds a non-blank `dojo_theme_date` override parsed as an
 * ISO yyyy-MM-dd date replaces [fallback]; release builds always use [fallback].
 * A malformed override is LOGGED and ignored rather than crashing the activity.
 */
internal fun resolveThemeDate(
    override: String?,
    isDebugBuild: Boolean,
    fallback: LocalDate,
    logger: DojoLogger = DojoLogger.default,
): LocalDate {
    // Release builds ignore the extra entirely, even when it holds a valid date.
    if (!isDebugBuild) return fallback
    // Null and whitespace-only values both become empty and fall back; surrounding spaces are
    // trimmed, so " 2026-01-02 " still parses.
    val raw = override?.trim().orEmpty()
    if (raw.isEmpty()) return fallback
    return try {
        // Strict ISO local date: "2026-1-2" and "2026-02-30" both throw DateTimeParseException.
        LocalDate.parse(raw)
    } catch (e: DateTimeParseException) {
        logger.warn(TAG, "Ignoring dojo_theme_date='$raw' — not an ISO yyyy-MM-dd date; theming for $fallback")
        fallback
    }
}
