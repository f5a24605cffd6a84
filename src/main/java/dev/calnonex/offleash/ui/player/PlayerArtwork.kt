package dev.calnonex.offleash.ui.player

import android.graphics.drawable.BitmapDrawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * The glow colour the player derives from the cover art. Falls back to
 * [COVER_GLOW_FALLBACK_ARGB] while the art is unknown or loading, and when it can't be read.
 */
@Composable
internal fun rememberCoverGlowColor(coverUrl: String?, artworkUrl: String?): Color {
    val context = LocalContext.current
    // The cover url wins over the artwork url when both are given.
    val url = coverUrl ?: artworkUrl
    // Keyed on the url: a track change starts from the fallback again, not the old cover's colour.
    val argb = remember(url) { mutableStateOf(COVER_GLOW_FALLBACK_ARGB) }
    LaunchedEffect(url) {
        if (url == null) return@LaunchedEffect
        try {
            val request = ImageRequest.Builder(context)
                .data(url)
                .size(48, 48)
                .allowHardware(false) // software bitmap → getPixels; cheap at 48² regardless
                .build()
            val result = Coil.imageLoader(context).execute(request)
            // An error result or a non-bitmap drawable leaves the fallback glow in place.
            val bitmap = ((result as? SuccessResult)?.drawable as? BitmapDrawable)?.bitmap
                ?: return@LaunchedEffect
            // The buffer holds every pixel of the decoded bitmap, whatever size the loader
            // returned.
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            argb.value = coverGlowArgb(pixels)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep the fallback glow when the art can't be loaded.
        }
    }
    return Color(argb.value)
}

/** Pure core of [rememberCoverGlowColor]: ARGB pixels → the glow colour. */
internal fun coverGlowArgb(pixels: IntArray): Int {
    var r = 0.0
    var g = 0.0
    var b = 0.0
    var weight = 0.0
    var opaque = 0
    for (px in pixels) {
        if (px ushr 24 < 128) continue // skip transparent pixels
        opaque++
        val pr = (px shr 16 and 0xFF) / 255f
        val pg = (px shr 8 and 0xFF) / 255f
        val pb = (px and 0xFF) / 255f
        // Weight saturated pixels up so vivid art beats dark backgrounds in the average.
        val mx = maxOf(pr, pg, pb)
        val mn = minOf(pr, pg, pb)
        // Black pixels have no saturation and would otherwise divide by zero.
        val sat = if (mx == 0f) 0f else (mx - mn) / mx
        val w = 0.25 + sat // never fully zero: monochrome art still tints the rim
        r += pr * w
        g += pg * w
        b += pb * w
        weight += w
    }
    // This covers empty input and fully transparent art; once a pixel counts, weight is at least
    // 0.25, so the division below never divides by zero.
    if (opaque == 0 || weight == 0.0) return COVER_GLOW_FALLBACK_ARGB
    val (h, s, v) = rgbToHsv((r / weight).toFloat(), (g / weight).toFloat(), (b / weight).toFloat())
    // Averages in the purple hue band use the fallback glow.
    if (h in PURPLE_BAND_START..PURPLE_BAND_END) return COVER_GLOW_FALLBACK_ARGB
    // Desaturate and cap the brightness, then mix the result into the player background.
    val (rr, gg, bb) = hsvToRgb(h, s * GLOW_SATURATION_FRACTION, minOf(v, GLOW_VALUE_CAP))
    val d = GLOW_COLOUR_FRACTION
    // Each channel is glow*0.45 + background*0.55, scaled to 0..255 and truncated; e.g. glow 0.32
    // over background 0.05 gives (0.144 + 0.0275)*255 = 43.
    return (0xFF shl 24) or
        (((rr * d + (PLAYER_BACKGROUND_ARGB shr 16 and 0xFF) / 255f * (1f - d)) * 255f).toInt().coerceIn(0, 255) shl 16) or
        (((gg * d + (PLAYER_BACKGROUND_ARGB shr 8 and 0xFF) / 255f * (1f - d)) * 255f).toInt().coerceIn(0, 255) shl 8) or
        ((bb * d + (PLAYER_BACKGROUND_ARGB and 0xFF) / 255f * (1f - d)) * 255f).toInt().coerceIn(0, 255)
}

private fun rgbToHsv(r: Float, g: Float, b: Float): Triple<Float, Float, Float> {
    val mx = maxOf(r, g, b)
    val mn = minOf(r, g, b)
    val c = mx - mn
    val h = when {
        c == 0f -> 0f
        // Kotlin's % keeps the dividend's sign, so red-dominant colours with b above g give a
        // negative hue; e.g. r=1, g=0, b=0.5 gives -30, wrapped to 330 below.
        mx == r -> 60f * (((g - b) / c) % 6f)
        mx == g -> 60f * ((b - r) / c + 2f)
        else -> 60f * ((r - g) / c + 4f)
    }.let { if (it < 0f) it + 360f else it }
    val s = if (mx == 0f) 0f else c / mx
    return Triple(h, s, mx)
}

private fun hsvToRgb(h: Float, s: Float, v: Float): Triple<Float, Float, Float> {
    val c = v * s
    val x = c * (1f - abs((h / 60f) % 2f - 1f))
    val m = v - c
    val (r, g, b) = when {
        h < 60f -> Triple(c, x, 0f)
        h < 120f -> Triple(x, c, 0f)
        h < 180f -> Triple(0f, c, x)
        h < 240f -> Triple(0f, x, c)
        h < 300f -> Triple(x, 0f, c)
        else -> Triple(c, 0f, x)
    }
    return Triple(r + m, g + m, b + m)
}

/** WCAG channel luminance for one sRGB channel (0..255). */
private fun channelLuminance(channel: Int): Double {
    val l = channel / 255.0
    return if (l <= 0.03928) l / 12.92 else ((l + 0.055) / 1.055).pow(2.4)
}

/** WCAG relative luminance of an ARGB colour (alpha ignored). */
internal fun relativeLuminanceArgb(argb: Int): Double {
    val r = channelLuminance(argb shr 16 and 0xFF)
    val g = channelLuminance(argb shr 8 and 0xFF)
    val b = channelLuminance(argb and 0xFF)
    return 0.2126 * r + 0.7152 * g + 0.0722 * b
}

/** WCAG contrast ratio (1..21) between two ARGB colours. */
internal fun contrastRatioArgb(first: Int, second: Int): Double {
    val l1 = relativeLuminanceArgb(first)
    val l2 = relativeLuminanceArgb(second)
    // The 0.05 offset keeps the ratio finite for black: white against black gives 1.05 / 0.05 =
    // 21.
    return (max(l1, l2) + 0.05) / (min(l1, l2) + 0.05)
}

/** Hue band (degrees) treated as purple; such covers use the fallback glow. */
private const val PURPLE_BAND_START = 240f
private const val PURPLE_BAND_END = 320f

/** Cap on the glow colour's HSV value. */
private const val GLOW_VALUE_CAP = 0.32f

/** Share of the cover's saturation kept in the glow. */
private const val GLOW_SATURATION_FRACTION = 0.55f

/** Share of the glow colour mixed into the player background. */
private const val GLOW_COLOUR_FRACTION = 0.45f

/** The player's background colour. */
internal const val PLAYER_BACKGROUND_ARGB = 0xFF0D0B09.toInt()

/** Glow used while the cover is unknown, when it can't be read, and for purple art. */
internal const val COVER_GLOW_FALLBACK_ARGB = 0xFF332921.toInt()
