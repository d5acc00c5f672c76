package me.raltatia.dojo2core.ui.theme

import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.pow

// sRGB-Linearisierung und WCAG-Luminanzgewichte.
private const val SRGB_LINEAR_THRESHOLD = 0.04045f
private const val SRGB_GAMMA = 2.4
private const val SRGB_OFFSET = 0.055
private const val SRGB_SCALE = 1.055
private const val SRGB_LINEAR_DIVISOR = 12.92f

private const val LUMINANCE_RED_WEIGHT = 0.2126f
private const val LUMINANCE_GREEN_WEIGHT = 0.7152f
private const val LUMINANCE_BLUE_WEIGHT = 0.0722f

// WCAG-Kontrastformel: Offset 0.05 auf beide Luminanzen.
private const val WCAG_LUMINANCE_OFFSET = 0.05f

private const val BINARY_SEARCH_ITERATIONS = 20

/** Linearisiert einen gammakodierten sRGB-Kanal (0f-1f). */
private fun linearise(channel: Float): Float =
    if (channel <= SRGB_LINEAR_THRESHOLD) {
        // At the threshold the linear part gives 0.04045 / 12.92, about 0.00313.
        channel / SRGB_LINEAR_DIVISOR
    } else {
        ((channel + SRGB_OFFSET) / SRGB_SCALE).pow(SRGB_GAMMA).toFloat()
    }

/**
 * WCAG-relative Luminanz einer sRGB-[Color] (0f-1f).
 */
fun relativeLuminance(colour: Color): Float {
    val r = linearise(colour.red)
    val g = linearise(colour.green)
    val b = linearise(colour.blue)
    // The weights sum to 1, so white gives 1 and black gives 0.
    return LUMINANCE_RED_WEIGHT * r + LUMINANCE_GREEN_WEIGHT * g + LUMINANCE_BLUE_WEIGHT * b
}

/** WCAG-Kontrastverhältnis zweier [Color] — (L1 + 0.05) / (L2 + 0.05), 1f-21f. */
fun contrastRatio(foreground: Color, background: Color): Float {
    val lumFg = relativeLuminance(foreground)
    val lumBg = relativeLuminance(background)
    val lighter = maxOf(lumFg, lumBg)
    val darker = minOf(lumFg, lumBg)
    // Example: white on black gives (1 + 0.05) / (0 + 0.05) = 21; two equal colours give 1.
    return (lighter + WCAG_LUMINANCE_OFFSET) / (WCAG_LUMINANCE_OFFSET + darker)
}

/**
 * Gibt [foreground] zurück, wenn der WCAG-Kontrast gegen [background] schon mindestens
 * [minRatio] beträgt — sonst wird per Binärsuche der kleinste Mischfaktor Richtung
 * Schwarz oder Weiss bestimmt, der das Verhältnis gerade noch erreicht.
 *
 * Ist [minRatio] selbst mit dem Pol nicht erreichbar, wird eine Warnung geloggt und
 * der Pol zurückgegeben, statt zu werfen.
 */
fun ensureContrast(
    foreground: Color,
    background: Color,
    minRatio: Float = 4.5f,
    labelPrefix: String = "",
): Color = ensureContrastAgainstAll(foreground, listOf(background), minRatio, labelPrefix)

/**
 * Wie [ensureContrast], aber stellt sicher, dass [foreground] gegen JEDE Hintergrundfarbe
 * in [backgrounds] mindestens [minRatio] erreicht. Als Pol wird Schwarz gewählt, wenn es
 * über alle Hintergründe das bessere schlechteste Verhältnis liefert, sonst Weiss.
 */
fun ensureContrastAgainstAll(
    foreground: Color,
    backgrounds: List<Color>,
    minRatio: Float = 4.5f,
    labelPrefix: String = "",
): Color {
    // Without this, minOf would throw NoSuchElementException on an empty list.
    require(backgrounds.isNotEmpty()) { "ensureContrastAgainstAll requires at least one background" }
    // Kleinstes Kontrastverhältnis eines Kandidaten über alle Hintergründe.
    fun worstRatio(candidate: Color): Float =
        backgrounds.minOf { bg -> contrastRatio(candidate, bg) }

    if (worstRatio(foreground) >= minRatio) return foreground

    // Pol mit dem besseren schlechtesten Verhältnis; bei Gleichstand Weiss.
    val blackContrast = worstRatio(Color.Black)
    val whiteContrast = worstRatio(Color.White)
    val target = if (blackContrast > whiteContrast) Color.Black else Color.White
    val achievable = worstRatio(target)
    if (achievable < minRatio) {
        // Selbst der Pol erreicht minRatio nicht: warnen und den Pol zurückgeben.
        Log.w(
            LOG_TAG,
            "ensureContrastAgainstAll: minRatio $minRatio unattainable" +
                (if (labelPrefix.isEmpty()) "" else " for '$labelPrefix'") +
                " against $backgrounds (best achievable $achievable via $target); returning that pole",
        )
        return target
    }

    var lo = 0f
    var hi = 1f
    var best = target
    // Each step halves the interval, so after 20 steps the mix factor is within 2^-20 (about 1e-6)
    // of the smallest passing value.
    repeat(BINARY_SEARCH_ITERATIONS) {
        val mid = (lo + hi) / 2f
        // At 0 this is foreground, at 1 the pole.
        val candidate = lerp(foreground, target, mid)
        // Only factors that pass move hi, and best starts at the pole, so the result always meets
        // minRatio. The search assumes the ratio rises as the mix moves towards the pole.
        if (worstRatio(candidate) >= minRatio) {
            best = candidate
            hi = mid
        } else {
            lo = mid
        }
    }
    return best
}
