/*
 * Shows a full-screen overlay that plays the raw oi_shout sound once, springs an image and a green
 * "OI!" star bubble into view over a red-to-navy star burst, and calls onDismiss by itself after
 * 1550 ms or sooner on a tap. A single appeared flag, set by the launched effect, drives both
 * spring animations and the dimmed backdrop. The same scale value is applied to the burst, the
 * image and the bubble, so all three grow together. createBurstPath builds both star outlines, and
 * the MediaPlayer is released when the overlay leaves composition.
 */
package no.obvaza.radiojunkie.ui

import android.media.MediaPlayer
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import no.obvaza.radiojunkie.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun OiPopupOverlay(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Starts false so the first frame shows the start values. Flipping it to true animates both
    // springs toward their targets, while the backdrop alpha jumps from 0 to 0.72 without
    // animating.
    var appeared by remember { mutableStateOf(false) }

    // A damping ratio below 1 makes the spring overshoot, so the content grows from 0.25 past 1
    // briefly before settling at 1.
    val scale by animateFloatAsState(
        targetValue = if (appeared) 1f else 0.25f,
        animationSpec = spring(dampingRatio = 0.58f, stiffness = 400f),
        label = "oi_scale"
    )
    // Tilts from -15 to -2.5 degrees. The burst canvas below reuses this value with a different
    // multiplier.
    val rotation by animateFloatAsState(
        targetValue = if (appeared) -2.5f else -15f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 400f),
        label = "oi_rot"
    )

    // Keyed on Unit, so the sound is created and started only once per time the overlay enters
    // composition.
    DisposableEffect(Unit) {
        // MediaPlayer.create returns null if the resource cannot be prepared, and runCatching
        // turns any thrown error into null too, so the overlay still shows when there is no sound.
        val mp = runCatching {
            MediaPlayer.create(context, R.raw.oi_shout)?.also { player ->
                player.setOnCompletionListener { player.release() }
                player.start()
            }
        }.getOrNull()
        onDispose {
            // Wrapped in runCatching so any exception from stop or release during dispose is
            // swallowed instead of crashing the UI.
            runCatching {
                if (mp?.isPlaying == true) mp.stop()
                mp?.release()
            }
        }
    }

    // Runs once on entry. If the overlay leaves composition before the 1550 ms delay ends, the
    // coroutine is cancelled and this onDismiss call does not happen.
    LaunchedEffect(Unit) {
        appeared = true
        delay(1550)
        onDismiss()
    }

    // A null indication with its own interaction source lets a tap anywhere dismiss the overlay
    // without a ripple, and the full-size clickable box keeps taps from reaching content behind
    // it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = if (appeared) 0.72f else 0f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .size(380.dp)
                .scale(scale)
                .rotate(rotation * -2f),
        ) {
            // 18 points give 36 vertices, and inner vertices sit at 62% of the outer radius.
            val burst = createBurstPath(size.width, size.height, points = 18, innerRatio = 0.62f)
            drawPath(
                path = burst,
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFFF2293D).copy(alpha = 0.95f),
                        Color(0xFF1A2452).copy(alpha = 0.85f),
                        Color.Transparent,
                    ),
                    center = Offset(size.width / 2f, size.height / 2f),
                    radius = size.minDimension / 2f,
                ),
            )
        }

        // TopEnd places the bubble at the image's top-right corner. The offset below then moves it
        // 24 dp right and 12 dp up.
        Box(contentAlignment = Alignment.TopEnd) {
            Image(
                painter = painterResource(R.drawable.punk_oi),
                contentDescription = "Oi! Punk",
                modifier = Modifier
                    .height(310.dp)
                    .scale(scale)
                    .rotate(rotation),
                contentScale = ContentScale.Fit,
            )

            Box(
                modifier = Modifier
                    .size(width = 132.dp, height = 98.dp)
                    .offset(x = 24.dp, y = (-12).dp)
                    .scale(scale)
                    .rotate(9f),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val bubble = createBurstPath(
                        width = size.width,
                        height = size.height,
                        points = 12,
                        innerRatio = 0.72f,
                    )
                    // The fill is drawn before the outline so the 7-pixel black stroke sits on top
                    // of the green.
                    drawPath(bubble, color = Color(0xFF3DF05C))
                    drawPath(bubble, color = Color.Black, style = Stroke(width = 7f))
                }
                Text(
                    text = "OI!",
                    color = Color.Black,
                    fontSize = 38.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

/** Star-shaped path whose vertices alternate between the outer ellipse and [innerRatio] of it. */
private fun createBurstPath(width: Float, height: Float, points: Int, innerRatio: Float): Path {
    val cx = width / 2f
    val cy = height / 2f
    val rx = width / 2f
    val ry = height / 2f
    val count = points * 2
    return Path().apply {
        for (i in 0 until count) {
            // Subtracting PI/2 puts vertex 0 at the top. With points = 12 there are 24 steps of 15
            // degrees, and i = 0 lands at (cx, cy - ry), the top middle.
            val angle = i.toDouble() / count * PI * 2.0 - PI / 2.0
            // Even indices lie on the outer ellipse and odd ones are pulled in by innerRatio.
            val radius = if (i % 2 == 0) 1f else innerRatio
            val x = cx + (cos(angle) * rx * radius).toFloat()
            val y = cy + (sin(angle) * ry * radius).toFloat()
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        // Closes the shape back to the top vertex. With points = 0 there are no vertices and the
        // path stays empty.
        close()
    }
}
