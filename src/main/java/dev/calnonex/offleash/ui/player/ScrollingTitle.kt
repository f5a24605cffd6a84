/*
 * Shows one line of text that, when wider than its box, pauses, slides left once to reveal its
 * end, pauses and slides back. The scroll distance is the measured text width minus the laid-out
 * box width. A keyed effect drives an Animatable offset and a scrolling flag that switches the
 * overflow mode.
 */
package dev.calnonex.offleash.ui.player

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun ScrollingOnceText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // If the user turned off system animations, the text does not scroll and is
    // truncated.
    val reduceMotion = remember(context) {
        try {
            val scale = Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            )
            // Only a scale of exactly zero stops the scroll; any failure to read it leaves
            // scrolling allowed.
            scale == 0f
        } catch (_: Exception) {
            false
        }
    }

    var containerWidth by remember { mutableStateOf(0) }
    val textMeasurer = rememberTextMeasurer()
    // Pixel width of the text as one unwrapped line, the same unit onSizeChanged reports, so the
    // two can be subtracted.
    val measuredWidth = remember(text, style, textMeasurer) {
        textMeasurer.measure(
            text = text,
            style = style,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
        ).size.width
    }
    // Keyed on text, so new text starts from offset zero.
    val offset = remember(text) { Animatable(0f) }
    var scrolling by remember(text) { mutableStateOf(false) }
    // Before layout, containerWidth is 0 and maxScroll is the full text width; the effect restarts
    // with the real width, and the 700 ms wait cancels that first run before it moves.
    val maxScroll = (measuredWidth - containerWidth).coerceAtLeast(0)

    LaunchedEffect(text, maxScroll, reduceMotion) {
        // A run cut short by a new key leaves the text shifted, so each run starts from the start.
        offset.snapTo(0f)
        scrolling = false
        if (maxScroll > 0 && !reduceMotion) {
            // The text shows with an ellipsis before it scrolls.
            delay(700)
            scrolling = true
            // The duration follows the distance to travel.
            val duration = (maxScroll / 3).coerceIn(900, 4200)
            offset.animateTo(
                targetValue = maxScroll.toFloat(),
                animationSpec = tween(durationMillis = duration),
            )
            // The run plays once per change of key and does not loop.
            delay(650)
            offset.animateTo(
                targetValue = 0f,
                animationSpec = tween(durationMillis = 450),
            )
            scrolling = false
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clipToBounds()
            .onSizeChanged { containerWidth = it.width },
        contentAlignment = if (maxScroll > 0) Alignment.CenterStart else Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            style = style,
            maxLines = 1,
            softWrap = false,
            overflow = if (scrolling || reduceMotion) TextOverflow.Clip else TextOverflow.Ellipsis,
            textAlign = TextAlign.Start,
            modifier = Modifier
                .wrapContentWidth(unbounded = true)
                .offset { IntOffset(x = -offset.value.roundToInt(), y = 0) },
        )
    }
}
