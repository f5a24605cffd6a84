/*
 * Draws an animated splash screen: a moonlit night sky with twinkling stars and flapping bats, a
 * swaying logo, a title, and a greeting whose letters rise and brighten one after another. Tapping
 * anywhere calls onSkip. One phase value, advanced by a looping coroutine, drives all ambient
 * motion: the canvas reads it to place stars, glow and bats, and the logo's graphics layer reads
 * it for the sway. A separate Animatable plays the greeting once from 0 to 1. When the system
 * animator duration scale is 0, neither coroutine runs, so phase stays at 0 and the greeting
 * starts complete.
 */
package dev.calnonex.offleash.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.calnonex.offleash.R
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

private val SpookyDisplay = FontFamily(Font(R.font.pirata_one_regular, FontWeight.Normal))
/**
 * Both logo images use this size, so the tinted glow and the real logo line up.
 */
private val LOGO_SIZE = 296.dp
/**
 * Serves as both the loop's delay and the amount added to phase on each tick.
 */
private const val AMBIENT_TICK_MS = 50L
/**
 * Used as the bat loop bound, so each BAT_* array needs at least this many entries.
 */
private const val BAT_COUNT = 6
/**
 * Letter timing in AnimatedGreeting is tuned to this length: index 14 is the last one that
 * finishes exactly at progress 1.
 */
private const val GREETING = "Happy Halloween"

@Composable
fun HalloweenSplashScreen(onSkip: () -> Unit) {
    val context = LocalContext.current
    // Read once, while this composable stays in composition. If the setting is missing, the
    // default of 1f keeps motion on.
    val reduceMotion = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
    // Counts seconds of ticks. It is state, so reads inside the Canvas and the graphicsLayer
    // trigger redraws.
    val phase = remember { mutableFloatStateOf(0f) }

    if (!reduceMotion) {
        // Runs once per entry into composition and is cancelled on exit. Cancellation interrupts
        // delay, which ends the endless loop.
        LaunchedEffect(Unit) {
            while (true) {
                delay(AMBIENT_TICK_MS)
                // Each tick adds 50/1000 = 0.05, so phase grows by about 1 per second. Because
                // delay is a minimum wait, it can lag slightly behind real time.
                phase.floatValue += AMBIENT_TICK_MS / 1000f
                // Once phase passes 7200 it is set back to 0.
                if (phase.floatValue > 7_200f) phase.floatValue = 0f
            }
        }
    }

    // Letters rise and ignite one after another once (~2.1 s), then hold steady.
    // reduce-motion shows the greeting fully ignited from the first frame.
    val greeting = remember { Animatable(if (reduceMotion) 1f else 0f) }
    if (!reduceMotion) {
        LaunchedEffect(Unit) {
            // Waits 350 ms, then eases from 0 to 1 over 1700 ms.
            greeting.animateTo(
                1f,
                tween(durationMillis = 1_700, delayMillis = 350, easing = FastOutSlowInEasing),
            )
        }
    }

    // Uses a fixed seed, so all 70 stars keep the same layout across recompositions and launches.
    val stars = remember { buildStars() }
    val accent = MaterialTheme.colorScheme.primary
    // With indication set to null, taps show no ripple. The whole full-size Box acts as the skip
    // target.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NightSky)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClickLabel = "Skip the splash",
                onClick = onSkip,
            ),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Drawn first, so the Column's content sits on top. Reading phase inside the draw lambda
        // means each tick only redraws.
        Canvas(Modifier.fillMaxSize()) {
            drawMoonScene(stars = stars, phase = phase.floatValue)
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(58.dp))
            // Stacks two copies of the logo. The first is a 20%-alpha pale silhouette raised 5 dp
            // to act as a glow, and the second is the real image drawn over it.
            Box(contentAlignment = Alignment.TopCenter) {
                // Moonlit glow behind the logo — no box, just the source blended
                // into a soft pale silhouette.
                Image(
                    painter = painterResource(R.drawable.calnonex_logo_alpha),
                    contentDescription = null,
                    modifier = Modifier
                        .size(LOGO_SIZE)
                        .offset(y = (-5).dp),
                    contentScale = ContentScale.Fit,
                    alpha = 0.20f,
                    colorFilter = ColorFilter.tint(MoonPale, BlendMode.SrcIn),
                )
                Image(
                    painter = painterResource(R.drawable.calnonex_logo_alpha),
                    contentDescription = "Calnonex logo",
                    modifier = Modifier
                        .size(LOGO_SIZE)
                        .graphicsLayer {
                            // Reads phase inside the layer block, so the sway updates without
                            // recomposing. Its period is about 2π/0.45 ≈ 14 s.
                            val sway = sin(phase.floatValue.toDouble() * 0.45).toFloat()
                            // Tilts between -6.4° and -3.6°. With reduced motion, phase is 0 and
                            // the tilt stays at -5°.
                            rotationZ = -5f + sway * 1.4f
                        },
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.height(10.dp))
            // A shadow with zero offset spreads evenly around the glyphs, which gives the title an
            // ember halo.
            Text(
                text = "OFFLEASH",
                style = TextStyle(
                    fontFamily = SpookyDisplay,
                    fontWeight = FontWeight.Normal,
                    fontSize = 54.sp,
                    letterSpacing = 2.sp,
                    shadow = Shadow(
                        color = Ember.copy(alpha = 0.35f),
                        offset = Offset.Zero,
                        blurRadius = 14f,
                    ),
                ),
                color = MoonPale,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "CALNONEX",
                style = MaterialTheme.typography.labelLarge,
                color = accent,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 7.sp,
            )
            Spacer(Modifier.height(16.dp))
            // Reading greeting.value here recomposes this Column on every animation frame while
            // the greeting plays.
            AnimatedGreeting(progress = greeting.value)
        }
    }
}

/**
 * Renders each character as its own Text so every letter can have its own offset and alpha. Spaces
 * become a fixed 11 dp gap.
 */
@Composable
private fun AnimatedGreeting(progress: Float) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        GREETING.forEachIndexed { i, char ->
            if (char == ' ') {
                Spacer(Modifier.width(11.dp))
            } else {
                // Letter i starts once progress passes i*0.045 and takes another 0.37 to finish,
                // and the space still counts as an index. At progress 0.5, letter 2 gives
                // (0.5-0.09)/0.37 > 1, clamped to 1, while letter 10 gives 0.135.
                val t = ((progress - i * 0.045f) / 0.37f).coerceIn(0f, 1f)
                // Goes from 1 down to 0, so each letter slides up from 12 dp below its resting
                // line.
                val rise = 1f - t
                // Alpha follows t. The blur, 22·t·rise + 3, is 3 at both ends and peaks at 8.5
                // when t is 0.5, so each letter flares mid-rise and then settles.
                Text(
                    text = char.toString(),
                    modifier = Modifier.offset(y = (12f * rise).dp),
                    style = TextStyle(
                        fontFamily = SpookyDisplay,
                        fontWeight = FontWeight.Normal,
                        fontSize = 31.sp,
                        shadow = Shadow(
                            color = Ember.copy(alpha = 0.85f * t),
                            offset = Offset.Zero,
                            blurRadius = 22f * t * rise + 3f,
                        ),
                    ),
                    color = Ember.copy(alpha = t),
                )
            }
        }
    }
}

/**
 * Paints back to front: stars, two glow halos, the gradient disc, four craters, then bats. Each
 * later layer covers the earlier ones.
 */
private fun DrawScope.drawMoonScene(stars: List<StarSpec>, phase: Float) {
    // Maps the sine to 0..1, giving star alpha between 0.25 and 0.70. Each star's twinkle offset
    // keeps the stars out of step.
    stars.forEach { star ->
        val twinkle = 0.5f + 0.5f * sin(phase * 0.9 + star.twinkle).toFloat()
        // Star x and y are fractions scaled to the canvas. buildStars caps y at 0.62, so stars
        // stay in the upper part.
        drawCircle(
            color = Starlight.copy(alpha = 0.25f + 0.45f * twinkle),
            radius = star.radius,
            center = Offset(star.x * size.width, star.y * size.height),
        )
    }

    val moonCenter = Offset(size.width * 0.5f, size.height * 0.335f)
    // Sized from width only: a 1080 px wide canvas gives a radius of about 448 px.
    val moonRadius = size.width * 0.415f
    // Pulses between 0.07 and 0.12.
    val glowPulse = 0.07f + 0.05f * (0.5f + 0.5f * sin(phase * 0.6).toFloat())
    // The outer halo is 1.5× the radius at 60% of the pulse alpha. The inner one at 1.22× uses the
    // full pulse.
    drawCircle(
        color = MoonPale.copy(alpha = glowPulse * 0.6f),
        radius = moonRadius * 1.5f,
        center = moonCenter,
    )
    drawCircle(
        color = MoonPale.copy(alpha = glowPulse),
        radius = moonRadius * 1.22f,
        center = moonCenter,
    )
    // The gradient shares the disc's center and radius, so the colours run from core to face to
    // edge across the moon.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(MoonCore, MoonFace, MoonEdge),
            center = moonCenter,
            radius = moonRadius,
        ),
        radius = moonRadius,
        center = moonCenter,
    )
    // Faint crater shadows on the near face.
    drawCircle(
        color = MoonCrater.copy(alpha = 0.30f),
        radius = moonRadius * 0.14f,
        center = moonCenter + Offset(-0.36f * moonRadius, -0.20f * moonRadius),
    )
    // Like the first crater, every offset and radius is a fraction of moonRadius, so the pattern
    // scales with the canvas.
    drawCircle(
        color = MoonCrater.copy(alpha = 0.24f),
        radius = moonRadius * 0.09f,
        center = moonCenter + Offset(0.30f * moonRadius, 0.28f * moonRadius),
    )
    drawCircle(
        color = MoonCrater.copy(alpha = 0.20f),
        radius = moonRadius * 0.07f,
        center = moonCenter + Offset(0.12f * moonRadius, -0.44f * moonRadius),
    )
    drawCircle(
        color = MoonCrater.copy(alpha = 0.18f),
        radius = moonRadius * 0.05f,
        center = moonCenter + Offset(-0.08f * moonRadius, 0.42f * moonRadius),
    )

    // Tiny bats gliding around the moon, behind the logo.
    val scale = size.width / 900f
    // The scale above is width/900, so spans are pixels at 900 px width. At 1080 px it is 1.2, and
    // a span of 42 becomes 50.4 px.
    for (i in 0 until BAT_COUNT) {
        // Drift is ±12 px across and ±7 px down in unscaled pixels. Different per-bat offsets keep
        // the bats from moving in unison.
        val driftX = 12f * sin(phase * 0.30 + i * 1.93).toFloat()
        val driftY = 7f * cos(phase * 0.42 + i * 2.39).toFloat()
        // An anchor fraction of 0..1 maps to -1..1 of the radius, times 0.94. For example, x 0.30
        // puts the bat 0.376 radii left of center.
        val center = moonCenter + Offset(
            x = (BAT_ANCHOR_X[i] - 0.5f) * 2f * moonRadius * 0.94f + driftX,
            y = (BAT_ANCHOR_Y[i] - 0.5f) * 2f * moonRadius * 0.94f + driftY,
        )
        // Flaps much faster than the drift, with an amplitude of 30% of the scaled span.
        val flap = sin(phase * 3.1 + i * 2.07).toFloat()
        drawBat(
            center = center,
            span = BAT_SPAN[i] * scale,
            flap = flap * BAT_SPAN[i] * scale * 0.3f,
            color = BatBlack,
        )
    }
}

/**
 * Builds one closed outline. Three quadratic curves run along the lower edge from the left wingtip
 * to the right, and one curve across the top returns to the start. Positive flap raises both
 * wingtips, since y grows downward, and lifts the top edge by 35% of flap.
 */
private fun DrawScope.drawBat(center: Offset, span: Float, flap: Float, color: Color) {
    val wings = Path().apply {
        moveTo(center.x - span * 0.5f, center.y - span * 0.14f - flap)
        quadraticBezierTo(
            center.x - span * 0.30f, center.y + span * 0.12f,
            center.x - span * 0.07f, center.y - span * 0.02f,
        )
        // The control point below center pulls the middle of the lower edge down, forming the body
        // between the wings.
        quadraticBezierTo(center.x, center.y + span * 0.16f, center.x + span * 0.07f, center.y - span * 0.02f)
        quadraticBezierTo(
            center.x + span * 0.30f, center.y + span * 0.12f,
            center.x + span * 0.5f, center.y - span * 0.14f - flap,
        )
        // The control point sits 0.34 span above center, so the top edge arcs over the body.
        quadraticBezierTo(
            center.x, center.y - span * 0.34f - flap * 0.35f,
            center.x - span * 0.5f, center.y - span * 0.14f - flap,
        )
        close()
    }
    // Fills the outline in a single colour.
    drawPath(wings, color)
}

/**
 * Position, size and twinkle of a single star.
 * x and y are fractions of the canvas, radius is in pixels, and twinkle is a phase offset in
 * radians.
 */
private data class StarSpec(val x: Float, val y: Float, val radius: Float, val twinkle: Float)

/**
 * Radius falls between 0.8 and 2.3 px, and twinkle between 0 and 6.28 radians.
 */
private fun buildStars(): List<StarSpec> {
    val rng = Random(0x407)
    return List(70) {
        StarSpec(
            x = rng.nextFloat(),
            y = rng.nextFloat() * 0.62f,
            radius = 0.8f + rng.nextFloat() * 1.5f,
            twinkle = rng.nextFloat() * 6.28f,
        )
    }
}

// Fixed bat anchors (fraction around the disc) and wingspans.
private val BAT_ANCHOR_X = floatArrayOf(0.30f, 0.62f, 0.74f, 0.44f, 0.82f, 0.55f)
/**
 * All three arrays are indexed by bat number, so entry i of each describes the same bat.
 */
private val BAT_ANCHOR_Y = floatArrayOf(0.24f, 0.16f, 0.30f, 0.40f, 0.44f, 0.55f)
/**
 * Pixels at a 900 px canvas width, scaled in drawMoonScene.
 */
private val BAT_SPAN = floatArrayOf(42f, 30f, 48f, 26f, 34f, 22f)

/**
 * Fills the whole screen behind the canvas.
 */
private val NightSky = Color(0xFF030409)
private val MoonCore = Color(0xFFFBF6E3)
private val MoonFace = Color(0xFFEFE3C2)
private val MoonEdge = Color(0xFFD8C9A3)
private val MoonCrater = Color(0xFFC9B992)
private val MoonPale = Color(0xFFF4EDDA)
private val Starlight = Color(0xFFDDE6F5)
private val BatBlack = Color(0xFF0A0C12)
private val Ember = Color(0xFFE8973C)
