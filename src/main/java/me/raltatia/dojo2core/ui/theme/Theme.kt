package me.raltatia.dojo2core.ui.theme

import android.util.Log

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontFamily

import java.time.LocalDate

import me.raltatia.dojo2core.kernel.state.MotionLevel

const val LOG_TAG = "DojoTheme"

/**
 * Reading this outside DojoTheme throws instead of falling back to a default. A static local
 * recomposes the whole subtree when its value changes, which suits a value that changes only with
 * the date or the dark-mode flag.
 */
val LocalDojoColours: ProvidableCompositionLocal<DojoColours> = staticCompositionLocalOf {
    error("No DojoColours provided — wrap content in DojoTheme")
}

/**
 * Like LocalDojoColours, this throws when read outside DojoTheme.
 */
val LocalSeasonalPeriod: ProvidableCompositionLocal<SeasonalPeriod> = staticCompositionLocalOf {
    error("No SeasonalPeriod provided — wrap content in DojoTheme")
}

/**
 * Like LocalDojoColours, this throws when read outside DojoTheme.
 */
val LocalEffectivePalette: ProvidableCompositionLocal<SeasonalPalette> = staticCompositionLocalOf {
    error("No effective palette provided — wrap content in DojoTheme")
}

/** Display and headline styles use a serif family; all other styles keep the Material 3 defaults. */
val DojoTypography = Typography(
    displayLarge = Typography().displayLarge.copy(fontFamily = FontFamily.Serif),
    displayMedium = Typography().displayMedium.copy(fontFamily = FontFamily.Serif),
    displaySmall = Typography().displaySmall.copy(fontFamily = FontFamily.Serif),
    headlineLarge = Typography().headlineLarge.copy(fontFamily = FontFamily.Serif),
    headlineMedium = Typography().headlineMedium.copy(fontFamily = FontFamily.Serif),
    headlineSmall = Typography().headlineSmall.copy(fontFamily = FontFamily.Serif),
)

/**
 * App theme entry point. Resolves the theme for [date] and provides [DojoColours],
 * the effective [SeasonalPalette], the [motionLevel], the active [SeasonalPeriod]
 * and a full Material [ColorScheme] into the composition tree.
 *
 * While a period transition is in progress, the effective palette is a lerp between
 * the outgoing and incoming period's palette. All colour resolution is therefore
 * palette-driven, never period-driven.
 */
@Composable
fun DojoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    date: LocalDate = rememberCurrentDate(),
    motionLevel: MotionLevel,
    content: @Composable () -> Unit,
) {
    // Resolve period and transition. During a transition, outgoing and incoming
    // palettes are lerped by fraction; otherwise the outgoing palette is used directly.
    val theme = remember(date, darkTheme) { resolveTheme(date, darkTheme) }

    // LocalMotionLevel is not defined in this file. MaterialTheme sits inside this provider so
    // content can read both the Dojo locals and MaterialTheme.
    CompositionLocalProvider(
        LocalDojoColours provides theme.dojoColours,
        LocalEffectivePalette provides theme.effectivePalette,
        LocalMotionLevel provides motionLevel,
        // Exposed so UI composables can key on the active season if they need to.
        LocalSeasonalPeriod provides theme.period,
    ) {
        MaterialTheme(
            colorScheme = theme.colourScheme,
            typography = DojoTypography,
            content = content,
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Theme resolution.
//
// [resolveTheme] either returns a single-period theme or a lerped blend between
// outgoing and incoming. Log output summarises the resolved inputs.
// ─────────────────────────────────────────────────────────────────────────────

private fun resolveTheme(date: LocalDate, darkTheme: Boolean): ResolvedTheme {
    // This runs only when remember's keys (date, darkTheme) change, so the log line appears once
    // per resolution, not on every recomposition.
    val info = transitionInfo(date)
    Log.i(
        LOG_TAG,
        "resolveTheme: date=$date period=${info.outgoing.name} " +
                "incoming=${info.incoming.name} fraction=${info.fraction} " +
                "mode=${if (darkTheme) "dark" else "light"}"
    )

    // A positive fraction means a transition is in progress: blend the outgoing
    // palette toward the incoming one. Otherwise only the outgoing palette applies.
    val effectivePalette = when {
        // A fraction of zero or below means no transition, and the outgoing palette is used
        // unblended.
        info.fraction > 0f -> info.outgoing.palette.lerp(info.incoming.palette, info.fraction)
        else -> info.outgoing.palette
    }

    // DojoColours is always derived at runtime from the effective palette so a
    // blended palette produces blended backgrounds/text/accent too.
    val dojoColours = deriveDojoColours(effectivePalette, darkTheme)
    val colourScheme = buildColourScheme(effectivePalette, dojoColours, darkTheme)

    // The period is always the outgoing one, even mid-blend, so LocalSeasonalPeriod does not
    // switch until the transition ends.
    return ResolvedTheme(
        period = info.outgoing,
        effectivePalette = effectivePalette,
        dojoColours = dojoColours,
        colourScheme = colourScheme,
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// DojoColours derivation.
//
// textBody is checked against the background gradient and the text-bearing
// surfaces; accentInteractive is checked against the background gradient.
// accent, primary and secondary are passed through from the palette unchanged.
// ─────────────────────────────────────────────────────────────────────────────

fun deriveDojoColours(effectivePalette: SeasonalPalette, darkTheme: Boolean): DojoColours {
    // Each mode has its own pair of gradient stops from the same palette.
    val backgroundStart = if (darkTheme) effectivePalette.darkBackgroundGradientStart
        else effectivePalette.backgroundGradientStart
    val backgroundEnd = if (darkTheme) effectivePalette.darkBackgroundGradientEnd
        else effectivePalette.backgroundGradientEnd
    val gradientStops = listOf(backgroundStart, backgroundEnd)
    val surfaces = deriveSurfaceRoles(backgroundEnd)
    // The text seed follows the luminance of the end stop, not darkTheme. Below 0.5 it picks
    // textDark. A seed that falls short is adjusted by the check below.
    val textSeed = if (relativeLuminance(backgroundEnd) < 0.5f) effectivePalette.textDark
        else effectivePalette.textLight
    val modeLabel = if (darkTheme) "dark" else "light"

    // textBody must be legible on both gradient stops and on every text-bearing surface, so any
    // ratio change here affects all of them.
    val textBody = ensureContrastAgainstAll(
        textSeed,
        gradientStops + surfaces.textBearing,
        labelPrefix = "textBody ($modeLabel)",
    )

    // The decorative accent keeps the palette's raw value. Only accentInteractive is
    // contrast-checked, and only against the two gradient stops, not the surfaces.
    return DojoColours(
        accentDecorative        = effectivePalette.accent,
        accentInteractive       = ensureContrastAgainstAll(
            effectivePalette.accent,
            gradientStops,
            labelPrefix = "accentInteractive ($modeLabel)",
        ),
        primary                 = effectivePalette.primary,
        secondary               = effectivePalette.secondary,
        backgroundGradientStart = backgroundStart,
        backgroundGradientEnd   = backgroundEnd,
        textBody                = textBody,
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// Material 3 bridge.
//
// Maps DojoColours + SeasonalPalette to Material slots so any third-party
// composable that bypasses our composables still gets reasonable defaults.
// State and text roles are contrast-checked against the backgrounds they sit on.
// ─────────────────────────────────────────────────────────────────────────────

private val ErrorColour     = Color(0xFFBA4A4A)
/**
 * These raw error colours are always passed through a contrast check before use.
 */
private val ErrorColourDark = Color(0xFFCF6B6B)

// ── Surface role derivation ──────────────────────────────────────────────────
//
// Displacement direction is driven by the luminance of backgroundEnd. If that
// stop is dark, the roles step toward white; if it is light, toward black.
// The last two roles always step toward black and white respectively.
// ─────────────────────────────────────────────────────────────────────────────

fun deriveSurfaceRoles(backgroundEnd: Color): SurfaceRoles {
    // The pole is the opposite extreme of the end stop, so the first seven roles move away from
    // it. A fraction of 0 would return backgroundEnd unchanged. Arguments are positional, so their
    // order must match the SurfaceRoles constructor.
    val pole = if (relativeLuminance(backgroundEnd) < 0.5f) Color.White else Color.Black
    return SurfaceRoles(
        lerp(backgroundEnd, pole, 0.03f),
        lerp(backgroundEnd, pole, 0.06f),
        lerp(backgroundEnd, pole, 0.02f),
        lerp(backgroundEnd, pole, 0.04f),
        lerp(backgroundEnd, pole, 0.06f),
        lerp(backgroundEnd, pole, 0.08f),
        lerp(backgroundEnd, pole, 0.10f),
        lerp(backgroundEnd, Color.Black, 0.10f),
        lerp(backgroundEnd, Color.White, 0.10f),
    )
}

fun buildColourScheme(
    palette: SeasonalPalette,
    colours: DojoColours,
    darkTheme: Boolean,
): ColorScheme {
    val gSurface = colours.backgroundGradientEnd
    val gStart   = colours.backgroundGradientStart
    val textBody = colours.textBody
    // Unlike textSeed in deriveDojoColours, this seed follows the mode flag, not the fill's
    // luminance. ensureContrast corrects it against each fill.
    val textOnFill = when {
        darkTheme -> palette.textDark
        else -> palette.textLight
    }
    val gradientBgs = listOf(gStart, gSurface)
    val modeLabel = if (darkTheme) "dark" else "light"
    // This must be derived from the same end stop as in deriveDojoColours so both sides see the
    // same surfaces.
    val surfaces = deriveSurfaceRoles(gSurface)
    val stateBackgrounds = gradientBgs + surfaces.textBearing

    // State colours must reach the non-text contrast ratio against the given backgrounds.
    fun stateAdjusted(raw: Color, backgrounds: List<Color>, label: String): Color =
        ensureContrastAgainstAll(raw, backgrounds, 3.0f, label)

    // The fills are adjusted first. Every on-colour and container below is derived from these
    // adjusted values, not the raw palette.
    val effectivePrimary   = stateAdjusted(palette.primary,   stateBackgrounds, "primary ($modeLabel)")
    val effectiveSecondary = stateAdjusted(palette.secondary, stateBackgrounds, "secondary ($modeLabel)")
    val effectiveAccent    = stateAdjusted(palette.accent,    stateBackgrounds, "tertiary ($modeLabel)")

    val onPrimary   = ensureContrast(textOnFill, effectivePrimary,   labelPrefix = "onPrimary ($modeLabel)")
    val onSecondary = ensureContrast(textOnFill, effectiveSecondary, labelPrefix = "onSecondary ($modeLabel)")
    val onTertiary  = ensureContrast(textOnFill, effectiveAccent,    labelPrefix = "onTertiary ($modeLabel)")

    // onSurfaceVariant — derived from textBody, validated against gradient + text-bearing surfaces.
    val rawOnSurfaceVariant = lerp(textBody, gSurface, 0.25f)
    // Pulling 25% toward the background softens the text, and the check can then push it back
    // until it is legible.
    val onSurfaceVariant = ensureContrastAgainstAll(
        rawOnSurfaceVariant,
        gradientBgs + surfaces.textBearing,
        labelPrefix = "onSurfaceVariant ($modeLabel)",
    )

    // Outline uses the 3.0 non-text ratio on the same backgrounds as body text.
    val outline = ensureContrastAgainstAll(
        lerp(textBody, gSurface, 0.40f),
        gradientBgs + surfaces.textBearing,
        3.0f,
        "outline ($modeLabel)",
    )
    // This starts from the adjusted outline, moved halfway to the background. At 1.5 it has the
    // loosest requirement of any role here.
    val outlineVariant = ensureContrastAgainstAll(
        lerp(outline, gSurface, 0.50f),
        gradientBgs + surfaces.textBearing,
        1.5f,
        "outlineVariant ($modeLabel)",
    )

    // Containers are 60% of the way from the adjusted fill to the background. They are never
    // checked themselves, only their on-colours are.
    val primaryContainer    = lerp(effectivePrimary,   gSurface, 0.60f)
    val secondaryContainer  = lerp(effectiveSecondary, gSurface, 0.60f)
    val tertiaryContainer   = lerp(effectiveAccent,    gSurface, 0.60f)
    val onPrimaryContainer  = ensureContrast(textBody, primaryContainer,   labelPrefix = "onPrimaryContainer ($modeLabel)")
    val onSecondaryContainer = ensureContrast(textBody, secondaryContainer, labelPrefix = "onSecondaryContainer ($modeLabel)")
    val onTertiaryContainer  = ensureContrast(textBody, tertiaryContainer,  labelPrefix = "onTertiaryContainer ($modeLabel)")

    val rawError = if (darkTheme) ErrorColourDark else ErrorColour
    val error    = ensureContrastAgainstAll(rawError, gradientBgs + surfaces.textBearing, labelPrefix = "error ($modeLabel)")
    val onError  = ensureContrast(textOnFill, error, labelPrefix = "onError ($modeLabel)")
    // The container is built from the adjusted error, not rawError.
    val errorContainer   = lerp(error, gSurface, 0.60f)
    val onErrorContainer = ensureContrast(textBody, errorContainer, labelPrefix = "onErrorContainer ($modeLabel)")

    // Inverse roles come from the opposite theme's colours and are checked
    // against that theme's backgrounds, not the active ones.
    val dojoInv  = deriveDojoColours(palette, !darkTheme)
    val inverseSurfaces = deriveSurfaceRoles(dojoInv.backgroundGradientEnd)
    val inverseSurface  = inverseSurfaces.surface
    val inverseOnSurface = ensureContrast(dojoInv.textBody, inverseSurface, labelPrefix = "inverseOnSurface ($modeLabel)")
    // Two checks apply in sequence: 3.0 against the inverse backgrounds, then the default ratio
    // against inverseSurface. The second runs last and can move the colour away from the first
    // result.
    val inversePrimary  = ensureContrast(
        stateAdjusted(
            palette.primary,
            listOf(dojoInv.backgroundGradientStart, dojoInv.backgroundGradientEnd) + inverseSurfaces.textBearing,
            "inversePrimary base ($modeLabel)",
        ),
        inverseSurface,
        labelPrefix = "inversePrimary ($modeLabel)",
    )

    // Both branches pass the same arguments. Slots not passed take each builder's own defaults, so
    // keep the two argument lists identical.
    return if (darkTheme) {
        darkColorScheme(
            primary = effectivePrimary, onPrimary = onPrimary,
            primaryContainer = primaryContainer, onPrimaryContainer = onPrimaryContainer,
            inversePrimary = inversePrimary,
            secondary = effectiveSecondary, onSecondary = onSecondary,
            secondaryContainer = secondaryContainer, onSecondaryContainer = onSecondaryContainer,
            tertiary = effectiveAccent, onTertiary = onTertiary,
            tertiaryContainer = tertiaryContainer, onTertiaryContainer = onTertiaryContainer,
            background = gSurface, onBackground = textBody,
            surface = surfaces.surface, onSurface = textBody,
            surfaceVariant = surfaces.surfaceVariant, onSurfaceVariant = onSurfaceVariant,
            inverseSurface = inverseSurface, inverseOnSurface = inverseOnSurface,
            error = error, onError = onError,
            errorContainer = errorContainer, onErrorContainer = onErrorContainer,
            outline = outline, outlineVariant = outlineVariant,
            surfaceBright = surfaces.bright,
            surfaceContainer = surfaces.container,
            surfaceContainerHigh = surfaces.containerHigh,
            surfaceContainerHighest = surfaces.containerHighest,
            surfaceContainerLow = surfaces.containerLow,
            surfaceContainerLowest = surfaces.containerLowest,
            surfaceDim = surfaces.dim,
        )
    } else {
        lightColorScheme(
            primary = effectivePrimary, onPrimary = onPrimary,
            primaryContainer = primaryContainer, onPrimaryContainer = onPrimaryContainer,
            inversePrimary = inversePrimary,
            secondary = effectiveSecondary, onSecondary = onSecondary,
            secondaryContainer = secondaryContainer, onSecondaryContainer = onSecondaryContainer,
            tertiary = effectiveAccent, onTertiary = onTertiary,
            tertiaryContainer = tertiaryContainer, onTertiaryContainer = onTertiaryContainer,
            background = gSurface, onBackground = textBody,
            surface = surfaces.surface, onSurface = textBody,
            surfaceVariant = surfaces.surfaceVariant, onSurfaceVariant = onSurfaceVariant,
            inverseSurface = inverseSurface, inverseOnSurface = inverseOnSurface,
            error = error, onError = onError,
            errorContainer = errorContainer, onErrorContainer = onErrorContainer,
            outline = outline, outlineVariant = outlineVariant,
            surfaceBright = surfaces.bright,
            surfaceContainer = surfaces.container,
            surfaceContainerHigh = surfaces.containerHigh,
            surfaceContainerHighest = surfaces.containerHighest,
            surfaceContainerLow = surfaces.containerLow,
            surfaceContainerLowest = surfaces.containerLowest,
            surfaceDim = surfaces.dim,
        )
    }
}
