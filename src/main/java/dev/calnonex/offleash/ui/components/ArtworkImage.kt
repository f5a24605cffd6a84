package dev.calnonex.offleash.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BrushPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * Cover art loaded by Coil. While loading, on failure or without a URL a plain placeholder shows:
 * the surface-variant colour, or a two-tone gradient picked from [gradientSeed] when one is given,
 * so rows without art still look apart.
 */
@Composable
fun ArtworkImage(
    artworkUrl: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    gradientSeed: String? = null,
) {
    val base = MaterialTheme.colorScheme.surfaceVariant
    val placeholder = remember(gradientSeed, base) {
        if (gradientSeed == null) {
            ColorPainter(base)
        } else {
            val hue = (gradientSeed.hashCode() and 0x7fffffff) % 360
            BrushPainter(
                Brush.linearGradient(
                    listOf(Color.hsv(hue.toFloat(), 0.45f, 0.45f), Color.hsv(((hue + 40) % 360).toFloat(), 0.5f, 0.2f)),
                ),
            )
        }
    }
    AsyncImage(
        model = artworkUrl,
        contentDescription = contentDescription,
        modifier = modifier,
        placeholder = placeholder,
        error = placeholder,
        fallback = placeholder,
        contentScale = ContentScale.Crop,
    )
}
