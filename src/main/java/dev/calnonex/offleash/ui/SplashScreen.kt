package dev.calnonex.offleash.ui

import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.calnonex.offleash.R
import kotlin.random.Random
import kotlinx.coroutines.delay

/** Interval between glitch rolls. */
private const val GLITCH_TICK_MS = 90L

/** Tint of the second ghost copy of the logo. */
private val LIGHTNING = Color(0xFFF2C230)

private val LOGO_SIZE = 196.dp

/**
 * The splash screen: the Calnonex logo over a radial accent glow, with the
 * app name beneath it.
 *
 * The logo "jitters": every [GLITCH_TICK_MS] there is a 20% chance that a new
 * random x/y offset is applied to the whole mark (otherwise it returns to zero),
 * and whenever the offset is non-zero two tinted ghost copies are drawn at ±2×
 * the lateral offset, so the mark looks split apart. When the system animator
 * duration scale is 0 the jitter never runs and the mark stays still.
 *
 * Tap anywhere → [onSkip]. No indication is shown for the tap.
 */
@Composable
fun SplashScreen(onSkip: () -> Unit) {
    val context = LocalContext.current
    // Read once and remembered, so changing the animator scale while the splash is showing has no
    // effect until it leaves composition. A missing setting defaults to 1, which counts as full
    // motion.
    val reducedMotion = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }

    // The glitch offset, in dp, applied to the whole logo. Zero under reduced
    // motion and on clean ticks.
    var jitter by remember { mutableStateOf(Offset.Zero) }
    if (!reducedMotion) {
        // Keyed on Unit, so the loop starts once and runs until the splash leaves composition,
        // which cancels it at a delay.
        LaunchedEffect(Unit) {
            val rng = Random(27) // fixed seed: the same glitch sequence every run
            // The first interval is always clean: the logo holds still for one tick before any
            // roll.
            delay(GLITCH_TICK_MS)
            while (true) {
                // 20% of ticks carry a glitch; the others are clean.
                jitter = if (rng.nextFloat() < 0.20f) {
                    // Ranges are -6..6 dp horizontally and -2..2 dp vertically, since the upper
                    // bound is exclusive. A roll can still land on (0, 0), which looks the same as
                    // a clean tick.
                    Offset(rng.nextInt(-6, 7).toFloat(), rng.nextInt(-2, 3).toFloat())
                } else {
                    Offset.Zero
                }
                delay(GLITCH_TICK_MS)
            }
        }
    }

    val tokens = MaterialTheme.colorScheme
    val accent = tokens.primary
    val skipSource = remember { MutableInteractionSource() }

    // The click sits on the full-size outer box, so a tap on the glow, the logo or the text all
    // reach onSkip.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.background)
            .clickable(
                interactionSource = skipSource,
                indication = null,
                onClickLabel = "Skip the splash",
                onClick = onSkip,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Radial accent glow behind the logo.
        Box(
            modifier = Modifier
                .size(380.dp)
                .background(
                    Brush.radialGradient(
                        listOf(
                            accent.copy(alpha = 0.15f),
                            accent.copy(alpha = 0.04f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Children stack in order, so the ghosts sit under the main logo. Ghosts move only on
            // x. When jitter.x is 0 and jitter.y is not, they stay centred while the logo shifts
            // vertically.
            Box(contentAlignment = Alignment.Center) {
                // While glitching, show two tinted ghosts offset by ±2×jitter.x.
                // With jitter zero neither ghost renders.
                if (jitter != Offset.Zero) {
                    // SrcIn keeps only the logo's alpha shape and fills it with the tint. With
                    // jitter.x = 5, this ghost sits at +10 dp, the main logo at +5 dp and the
                    // other ghost at -10 dp.
                    Image(
                        painter = painterResource(R.drawable.calnonex_logo_alpha),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(accent, BlendMode.SrcIn),
                        alpha = 0.45f,
                        modifier = Modifier
                            .size(LOGO_SIZE)
                            .offset(x = jitter.x.dp * 2, y = 0.dp),
                    )
                    Image(
                        painter = painterResource(R.drawable.calnonex_logo_alpha),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(LIGHTNING, BlendMode.SrcIn),
                        alpha = 0.45f,
                        modifier = Modifier
                            .size(LOGO_SIZE)
                            .offset(x = (-jitter.x).dp * 2, y = 0.dp),
                    )
                }
                Image(
                    painter = painterResource(R.drawable.calnonex_logo_alpha),
                    contentDescription = "Calnonex logo",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .size(LOGO_SIZE)
                        .offset(x = jitter.x.dp, y = jitter.y.dp),
                )
            }
            Spacer(Modifier.height(24.dp))
            Text(
                text = "OFFLEASH",
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                letterSpacing = 5.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "CALNONEX",
                style = MaterialTheme.typography.labelLarge,
                color = accent,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 7.sp,
            )
        }
    }
}
