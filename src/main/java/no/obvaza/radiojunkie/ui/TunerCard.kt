/*
 * Draws a themed radio tuner card in Compose: a Canvas chassis, a text overlay for status,
 * frequency, station and now-playing line, and, for the LOFI, KAWAII and PUNK themes, two mascot
 * images that hang over the card's edges. The station frequency is clamped to 88–108, animated,
 * and then passed into the chassis function chosen by theme. Each chassis paints its own case and
 * dial, then calls drawDialScaleAndNeedle to place the needle from that frequency. All but the
 * LOFI chassis also call drawKnob, which turns by the same frequency. One infinite transition
 * supplies a looping phase and spin angle that drive the on-air motion: mascot bobbing, hopping
 * and leaning, the PUNK equalizer bars, and the LOFI record.
 */
package no.obvaza.radiojunkie.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import no.obvaza.radiojunkie.R
import no.obvaza.radiojunkie.model.PlaybackStatus
import no.obvaza.radiojunkie.model.RadioStation

/**
 * Builds the card from the current station and playback status. A null station falls back to a
 * default frequency and placeholder texts. The live artist and title only change the subtitle
 * line.
 */
@Composable
fun TunerCard(
    theme: JunkieTheme,
    station: RadioStation?,
    status: PlaybackStatus,
    liveArtist: String?,
    liveSongTitle: String?,
    modifier: Modifier = Modifier,
) {
    val isOnAir = status == PlaybackStatus.PLAYING
    val isConnecting = status == PlaybackStatus.CONNECTING
    // A null station parks the dial at 96.5. Values outside the FM band are clamped before
    // animating, so 120f becomes 108f and the needle never leaves the rail.
    val targetFreq = (station?.dialFrequency ?: 96.5f).coerceIn(88f, 108f)
    // Slides the dial over 420 ms when the station changes. The needle, the knob and the MHz label
    // all read this value, so they move together through the intermediate frequencies.
    val dialFreq by animateFloatAsState(
        targetValue = targetFreq,
        animationSpec = tween(420),
        label = "dial_freq",
    )
    // One shared transition keeps phase and spin running for as long as the card is composed, even
    // when nothing is playing. The on-air checks below decide whether the values are used.
    val t = rememberInfiniteTransition(label = "tuner_anim")
    // Phase loops from 0 to 2π every 2400 ms with linear easing, so sin(phase) gives a smooth,
    // seamless cycle.
    val phase by t.animateFloat(
        initialValue = 0f,
        targetValue = (PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(2400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "anim_phase",
    )
    // Spin covers one full turn every 2200 ms. It is only passed to the LOFI record while playing.
    val spin by t.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "vinyl_spin",
    )
    // LOFI mascots drift up and down by at most 3 dp, completing one cycle per 2400 ms phase loop.
    val bob = when {
        theme == JunkieTheme.LOFI && isOnAir -> sin(phase) * 3f
        else -> 0f
    }
    // sin(phase * 2) repeats every 1200 ms. Taking its absolute value and negating it gives a hop
    // that only goes upward, between 0 and -5.5 dp, twice per 1200 ms.
    val punkHop = when {
        theme == JunkieTheme.PUNK && isOnAir -> -abs(sin(phase * 2)) * 5.5f
        else -> 0f
    }
    // Lean in degrees, swinging between -2.6 and +2.6. It uses the same doubled phase as the hop,
    // so a tilt lines up with each jump.
    val punkLean = when {
        theme == JunkieTheme.PUNK && isOnAir -> sin(phase * 2) * 2.6f
        else -> 0f
    }

    // Leave room above the card for the mascot artwork
    val top = if (theme.hasMascots) 44.dp else 0.dp
    // The outer box keeps the top padding. Offset mascots can draw into that padding and beyond
    // it, because offset moves only the drawing and not the layout.
    Box(modifier = modifier.fillMaxWidth().padding(top = top)) {
        // Fixes the card at 660:320, about 2.06:1. A 330 dp wide card is therefore 160 dp tall.
        // Every chassis position below is a fraction of that width and height.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(660f / 320f),
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Each branch paints the full canvas in its own style. The status flags and the
                // animated frequency are passed along, and only LOFI and PUNK take an extra
                // animation input.
                when (theme) {
                    JunkieTheme.WALNUT -> drawWalnutChassis(dialFreq, isOnAir, isConnecting)
                    JunkieTheme.NEON -> drawNeonChassis(dialFreq, isOnAir, isConnecting)
                    JunkieTheme.KAWAII -> drawKawaiiChassis(dialFreq, isOnAir, isConnecting)
                    JunkieTheme.LOFI -> drawLofiChassis(
                        freq = dialFreq,
                        isOnAir = isOnAir,
                        isConnecting = isConnecting,
                        vinylAngle = if (isOnAir) spin else 0f,
                    )
                    JunkieTheme.PUNK -> drawPunkChassis(
                        freq = dialFreq,
                        isOnAir = isOnAir,
                        isConnecting = isConnecting,
                        phase = phase,
                    )
                }
            }

            // Limited to 76% of the width so the text stays left of the knob or record. With h ≈
            // 0.485w, the knob spans about 0.81w to 0.93w. Bottom alignment keeps the text under
            // the dial window, which ends at about half the height.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(0.76f)
                    .padding(start = 22.dp, end = 8.dp, bottom = 14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Status label: PLAYING gets a theme-specific phrase, CONNECTING and ERROR get
                    // their own words, and any other status falls to the last string. Only PLAYING
                    // uses the secondary accent colour.
                    Text(
                        text = when (status) {
                            PlaybackStatus.PLAYING ->
                                if (theme == JunkieTheme.PUNK) "OI! LIVE" else "ON AIR"
                            PlaybackStatus.CONNECTING -> "KOBLER TIL…"
                            PlaybackStatus.ERROR -> "FEIL"
                            else -> "KLAR"
                        },
                        color = if (isOnAir) theme.secondaryAccent else theme.subduedInk,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.4.sp,
                    )
                    Spacer(Modifier.width(8.dp))
                    // One decimal place, so an animating 96.54 shows as "96.5 MHz". The label
                    // ticks through in-between values while the dial slides.
                    Text(
                        text = "%.1f MHz".format(dialFreq),
                        color = theme.accent,
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // A single ellipsized line, so long station names never push the subtitle out of
                // the card.
                Text(
                    text = station?.name ?: "Velg en radiokanal",
                    color = theme.primaryInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Both artist and title present gives "artist — title". A title alone is shown by
                // itself. An artist without a title is ignored, and the station subtitle or a
                // generic line is used instead.
                Text(
                    text = when {
                        !liveArtist.isNullOrBlank() && !liveSongTitle.isNullOrBlank() ->
                            "$liveArtist — $liveSongTitle"
                        !liveSongTitle.isNullOrBlank() -> liveSongTitle
                        else -> station?.displaySubtitle ?: "Norske og internasjonale kanaler"
                    },
                    color = if (liveSongTitle.isNullOrBlank()) theme.secondaryInk else theme.accent,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        // Mascot artwork peeking over the top edge and the right side of the card
        when (theme) {
            // Mascot images are drawn only for these themes. Their drawables are picked per theme,
            // and both images share the bob, hop and lean values.
            JunkieTheme.LOFI, JunkieTheme.KAWAII, JunkieTheme.PUNK -> {
                val topRes = when (theme) {
                    JunkieTheme.LOFI -> R.drawable.lofi_top
                    JunkieTheme.KAWAII -> R.drawable.kawaii_top
                    JunkieTheme.PUNK -> R.drawable.punk_top
                    else -> null
                }
                val sideRes = when (theme) {
                    JunkieTheme.LOFI -> R.drawable.lofi_side
                    JunkieTheme.KAWAII -> R.drawable.kawaii_side
                    JunkieTheme.PUNK -> R.drawable.punk_side
                    else -> null
                }
                if (topRes != null) {
                    // The top mascot is 68 dp tall and sits 54 dp above the card, so its lower 14
                    // dp overlaps the card. For PUNK the hop lifts it by up to 5.5 dp more.
                    Image(
                        painter = painterResource(topRes),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .height(68.dp)
                            .offset(x = 26.dp, y = (-54f + bob + punkHop).dp)
                            .rotate(punkLean),
                        contentScale = ContentScale.Fit,
                    )
                }
                if (sideRes != null) {
                    // The side mascot hangs 12 dp past the right edge. It moves at 70% of the top
                    // mascot's motion, opposite in bob and with the lean reversed and scaled by
                    // 0.8, so the two images don't move in lockstep. Only one of bob and punkHop
                    // is ever non-zero here.
                    Image(
                        painter = painterResource(sideRes),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .height(78.dp)
                            .offset(x = 12.dp, y = (-12f - bob * 0.7f + punkHop * 0.7f).dp)
                            .rotate(-punkLean * 0.8f),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            else -> Unit
        }
    }
}

/**
 * Paints in layers, each over the last: gradient case, an inset dark panel, the lit dial window,
 * the scale and needle, then the knob. Changing the order would hide later layers.
 */
private fun DrawScope.drawWalnutChassis(freq: Float, isOnAir: Boolean, isConnecting: Boolean) {
    val w = size.width
    val h = size.height
    drawRoundRect(
        brush = Brush.linearGradient(
            listOf(Color(0xFF6D4123), Color(0xFF4A2B16), Color(0xFF311B0D)),
        ),
        cornerRadius = CornerRadius(w * 0.028f),
    )
    // Insets the panel by 3% of the width at each side and 6% of the height at top and bottom,
    // leaving a rim of the case showing.
    drawRoundRect(
        Color(0xFF1E1814),
        topLeft = Offset(w * 0.03f, h * 0.06f),
        size = Size(w * 0.94f, h * 0.88f),
        cornerRadius = CornerRadius(w * 0.02f),
    )

    // The dial window covers 6%–94% of the width and 14%–50% of the height. Other chassis
    // functions reuse the same rectangle, except PUNK.
    val dialSize = Size(w * 0.88f, h * 0.36f)
    val dialTopLeft = Offset(w * 0.06f, h * 0.14f)
    // Dial backlight dims when the radio is idle
    val glow = when {
        isOnAir -> 1f
        isConnecting -> 0.85f
        else -> 0.65f
    }
    // Both gradient stops are scaled channel by channel with glow. Idle (0.65) turns the lighter
    // stop's red 0.99 into about 0.64, darkening the window without changing its hue.
    drawRoundRect(
        brush = Brush.radialGradient(
            colors = listOf(
                Color(red = 0.99f * glow, green = 0.94f * glow, blue = 0.80f * glow),
                Color(red = 0.84f * glow, green = 0.70f * glow, blue = 0.45f * glow),
            ),
            center = Offset(w * 0.5f, h * 0.32f),
            radius = w * 0.48f,
        ),
        topLeft = dialTopLeft,
        size = dialSize,
        cornerRadius = CornerRadius(w * 0.015f),
    )
    drawDialScaleAndNeedle(
        dialTopLeft,
        dialSize,
        freq,
        Color(0xFF4A331C),
        Color(0xFF3A2614),
        Color(0xFFCC281E),
    )
    // 14 degrees per MHz: 88 MHz points straight up, 96.5 turns 119°, and 108 turns 280°.
    drawKnob(
        center = Offset(w * 0.87f, h * 0.74f),
        radius = h * 0.12f,
        body = Color(0xFF3B2818),
        notch = Color(0xFFDEAB5C),
        angle = (freq - 88f) * 14f,
    )
}

private fun DrawScope.drawNeonChassis(freq: Float, isOnAir: Boolean, isConnecting: Boolean) {
    val w = size.width
    val h = size.height
    drawRoundRect(
        brush = Brush.linearGradient(listOf(Color(0xFF13192D), Color(0xFF0A0D19))),
        cornerRadius = CornerRadius(w * 0.026f),
    )
    // A gradient outline drawn over the full-size case. Its width is in pixels, not dp.
    drawRoundRect(
        brush = Brush.linearGradient(
            listOf(Color(0xFF00E5FF).copy(alpha = 0.7f), Color(0xFFFF3B80).copy(alpha = 0.7f)),
        ),
        cornerRadius = CornerRadius(w * 0.026f),
        style = Stroke(width = 3f),
    )
    val dialTopLeft = Offset(w * 0.06f, h * 0.14f)
    val dialSize = Size(w * 0.88f, h * 0.36f)
    // A flat dark window under the scale. This chassis does not change its look with playback
    // status.
    drawRoundRect(
        color = Color(0xFF060B14),
        topLeft = dialTopLeft,
        size = dialSize,
        cornerRadius = CornerRadius(w * 0.014f),
    )
    drawDialScaleAndNeedle(
        dialTopLeft,
        dialSize,
        freq,
        Color(0xFF00E5FF).copy(alpha = 0.55f),
        Color(0xFF00E5FF),
        Color(0xFFFF3B80),
    )
    drawKnob(
        center = Offset(w * 0.87f, h * 0.74f),
        radius = h * 0.12f,
        body = Color(0xFF1A2238),
        notch = Color(0xFF00E5FF),
        angle = (freq - 88f) * 14f,
    )
}

private fun DrawScope.drawKawaiiChassis(freq: Float, isOnAir: Boolean, isConnecting: Boolean) {
    val w = size.width
    val h = size.height
    drawRoundRect(
        brush = Brush.linearGradient(listOf(Color(0xFF341A42), Color(0xFF21122E))),
        cornerRadius = CornerRadius(w * 0.032f),
    )
    // The same outline approach as the NEON chassis, with a slightly thicker stroke and a larger
    // corner radius.
    drawRoundRect(
        brush = Brush.linearGradient(listOf(Color(0xFFFF75B3), Color(0xFF5CE8C7))),
        cornerRadius = CornerRadius(w * 0.032f),
        style = Stroke(width = 3.5f),
    )
    val dialTopLeft = Offset(w * 0.06f, h * 0.14f)
    val dialSize = Size(w * 0.88f, h * 0.36f)
    drawRoundRect(
        brush = Brush.linearGradient(listOf(Color(0xFF281236), Color(0xFF1B0E28))),
        topLeft = dialTopLeft,
        size = dialSize,
        cornerRadius = CornerRadius(w * 0.018f),
    )
    drawDialScaleAndNeedle(
        dialTopLeft,
        dialSize,
        freq,
        Color(0xFFFF75B3).copy(alpha = 0.6f),
        Color(0xFF5CE8C7),
        Color(0xFFFF75B3),
    )
    drawKnob(
        center = Offset(w * 0.87f, h * 0.74f),
        radius = h * 0.12f,
        body = Color(0xFF3A1E4D),
        notch = Color(0xFFFF75B3),
        angle = (freq - 88f) * 14f,
    )
}

/**
 * Swaps the knob for a record drawn at the knob's position. vinylAngle is applied only to the
 * label, the mark and the hole.
 */
private fun DrawScope.drawLofiChassis(
    freq: Float,
    isOnAir: Boolean,
    isConnecting: Boolean,
    vinylAngle: Float,
) {
    val w = size.width
    val h = size.height
    drawRoundRect(
        brush = Brush.linearGradient(listOf(Color(0xFF252038), Color(0xFF161326))),
        cornerRadius = CornerRadius(w * 0.03f),
    )
    drawRoundRect(
        brush = Brush.linearGradient(
            listOf(Color(0xFFFF946B).copy(alpha = 0.7f), Color(0xFFB38AFF).copy(alpha = 0.6f)),
        ),
        cornerRadius = CornerRadius(w * 0.03f),
        style = Stroke(width = 3f),
    )
    val dialTopLeft = Offset(w * 0.06f, h * 0.14f)
    val dialSize = Size(w * 0.88f, h * 0.36f)
    drawRoundRect(
        color = Color(0xFF131122),
        topLeft = dialTopLeft,
        size = dialSize,
        cornerRadius = CornerRadius(w * 0.016f),
    )
    drawDialScaleAndNeedle(
        dialTopLeft,
        dialSize,
        freq,
        Color(0xFFFFCA8A).copy(alpha = 0.45f),
        Color(0xFFFFCA8A),
        Color(0xFFFF946B),
    )
    // Spinning vinyl record in place of the tuning knob
    val center = Offset(w * 0.87f, h * 0.74f)
    val radius = h * 0.135f
    // The disc and its two groove rings are circles around the centre, so they are drawn outside
    // the rotation. Only the off-centre mark makes the spin visible.
    drawCircle(color = Color(0xFF111018), radius = radius, center = center)
    drawCircle(
        color = Color.White.copy(alpha = 0.10f),
        radius = radius * 0.82f,
        center = center,
        style = Stroke(width = 1.5f),
    )
    drawCircle(
        color = Color.White.copy(alpha = 0.08f),
        radius = radius * 0.65f,
        center = center,
        style = Stroke(width = 1.5f),
    )
    // Rotates the canvas in degrees around the record's centre. Everything in this block turns
    // together.
    withTransform({ rotate(vinylAngle, center) }) {
        drawCircle(color = Color(0xFFFF946B), radius = radius * 0.38f, center = center)
        drawLine(
            color = Color(0xFFFFF3EC),
            start = Offset(center.x, center.y - radius * 0.30f),
            end = Offset(center.x, center.y - radius * 0.14f),
            strokeWidth = 3f,
            cap = StrokeCap.Round,
        )
        drawCircle(color = Color(0xFF131120), radius = radius * 0.10f, center = center)
    }
}

/**
 * Paints the case, a clipped flag, a border stroke and an inset panel, then a radial-lit dial.
 * While playing it adds equalizer bars, then a phone box, a bus, a narrower scale, and finally the
 * knob.
 */
private fun DrawScope.drawPunkChassis(
    freq: Float,
    isOnAir: Boolean,
    isConnecting: Boolean,
    phase: Float,
) {
    val w = size.width
    val h = size.height
    val punkRed = Color(0xFFE81C2E)
    val acidGreen = Color(0xFF3DF05C)
    val unionNavy = Color(0xFF0E1B3D)
    val punkYellow = Color(0xFFFFE033)
    drawRoundRect(
        Color(0xFF141117),
        cornerRadius = CornerRadius(w * 0.022f),
    )
    // Faded Union Jack backdrop
    withTransform({ clipRect(0f, 0f, w, h, ClipOp.Intersect) }) {
        drawRect(unionNavy.copy(alpha = 0.34f))
        drawLine(
            Color.White.copy(alpha = 0.14f),
            Offset(0f, 0f),
            Offset(w, h),
            strokeWidth = w * 0.055f,
        )
        drawLine(
            Color.White.copy(alpha = 0.14f),
            Offset(w, 0f),
            Offset(0f, h),
            strokeWidth = w * 0.055f,
        )
        drawLine(
            punkRed.copy(alpha = 0.30f),
            Offset(0f, 0f),
            Offset(w, h),
            strokeWidth = w * 0.022f,
        )
        drawLine(
            punkRed.copy(alpha = 0.30f),
            Offset(w, 0f),
            Offset(0f, h),
            strokeWidth = w * 0.022f,
        )
        drawLine(
            Color.White.copy(alpha = 0.18f),
            Offset(w * 0.5f, 0f),
            Offset(w * 0.5f, h),
            strokeWidth = w * 0.07f,
        )
        drawLine(
            Color.White.copy(alpha = 0.18f),
            Offset(0f, h * 0.5f),
            Offset(w, h * 0.5f),
            strokeWidth = h * 0.14f,
        )
        drawLine(
            punkRed.copy(alpha = 0.38f),
            Offset(w * 0.5f, 0f),
            Offset(w * 0.5f, h),
            strokeWidth = w * 0.036f,
        )
        drawLine(
            punkRed.copy(alpha = 0.38f),
            Offset(0f, h * 0.5f),
            Offset(w, h * 0.5f),
            strokeWidth = h * 0.075f,
        )
    }
    drawRoundRect(
        brush = Brush.linearGradient(
            listOf(punkRed.copy(alpha = 0.85f), acidGreen.copy(alpha = 0.65f)),
        ),
        cornerRadius = CornerRadius(w * 0.022f),
        style = Stroke(width = 3.5f),
    )
    // This opaque panel covers all but a frame of 2.8% of the width at the sides and 5% of the
    // height at top and bottom. The flag and outline show only in that frame.
    drawRoundRect(
        Color(0xFF141118),
        topLeft = Offset(w * 0.028f, h * 0.05f),
        size = Size(w * 0.944f, h * 0.90f),
        cornerRadius = CornerRadius(w * 0.016f),
    )
    // A slightly larger window than in the other chassis: 5.5%–94.5% of the width and 13%–52% of
    // the height.
    val dialTopLeft = Offset(w * 0.055f, h * 0.13f)
    val dialSize = Size(w * 0.89f, h * 0.39f)
    drawRoundRect(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFF2B101B), Color(0xFF0A080E)),
            center = Offset(w * 0.5f, h * 0.32f),
            radius = w * 0.45f,
        ),
        topLeft = dialTopLeft,
        size = dialSize,
        cornerRadius = CornerRadius(w * 0.014f),
    )
    // Bouncing equalizer bars while playing
    if (isOnAir) {
        // 18 bottom-aligned bars across 14%–80% of the dial width. Each bar is 60% of its slot,
        // leaving 40% as a gap.
        val bars = 18
        val eqLeft = dialTopLeft.x + dialSize.width * 0.14f
        val eqAvailW = dialSize.width * 0.66f
        for (i in 0 until bars) {
            // Bar height ranges from 12% to 42% of the dial height. Adding i * 0.7 rad per bar
            // shifts each bar's cycle, so the bars ripple instead of pulsing together.
            val barH = dialSize.height * (0.12f + 0.30f *
                abs(sin(phase * 2 + i * 0.7)).toFloat())
            val x = eqLeft + (i / bars.toFloat()) * eqAvailW
            drawRoundRect(
                color = (if (i % 3 == 0) acidGreen else punkRed).copy(alpha = 0.28f),
                topLeft = Offset(x, dialTopLeft.y + dialSize.height - barH),
                size = Size(eqAvailW / bars * 0.6f, barH),
                cornerRadius = CornerRadius(3f),
            )
        }
    }

    // Red phone box on the left of the dial
    val pbLeft = dialTopLeft.x + dialSize.width * 0.02f
    val pbTop = dialTopLeft.y + dialSize.height * 0.24f
    val pbW = dialSize.width * 0.068f
    val pbH = dialSize.height * 0.70f
    // The roof spans 0–12% of the box height and the body starts at 10%, so the two overlap by 2%
    // and leave no seam.
    drawRoundRect(
        color = punkRed,
        topLeft = Offset(pbLeft + pbW * 0.10f, pbTop),
        size = Size(pbW * 0.8f, pbH * 0.12f),
        cornerRadius = CornerRadius(6f),
    )
    drawRoundRect(
        color = punkRed,
        topLeft = Offset(pbLeft, pbTop + pbH * 0.10f),
        size = Size(pbW, pbH * 0.90f),
        cornerRadius = CornerRadius(3f),
    )
    drawRect(
        color = Color.White.copy(alpha = 0.88f),
        topLeft = Offset(pbLeft + pbW * 0.14f, pbTop + pbH * 0.16f),
        size = Size(pbW * 0.72f, pbH * 0.08f),
    )
    // A 3 × 3 grid of panes, stepping 26% across and 19% down. The bottom row is drawn at half
    // opacity.
    for (r in 0 until 3) for (c in 0 until 3) {
        drawRect(
            color = punkYellow.copy(alpha = if (r < 2) 0.35f else 0.18f),
            topLeft = Offset(
                pbLeft + pbW * (0.14f + c * 0.26f),
                pbTop + pbH * (0.30f + r * 0.19f),
            ),
            size = Size(pbW * 0.20f, pbH * 0.14f),
        )
    }
    // A green slash from lower left to upper right, drawn over the panes.
    drawLine(
        color = acidGreen,
        start = Offset(pbLeft + pbW * 0.12f, pbTop + pbH * 0.62f),
        end = Offset(pbLeft + pbW * 0.88f, pbTop + pbH * 0.48f),
        strokeWidth = 3.5f,
        cap = StrokeCap.Round,
    )
    // Double-decker bus on the right of the dial
    val busW = dialSize.width * 0.165f
    val busH = dialSize.height * 0.48f
    // Right-aligned with a margin of 2.5% of the dial width. Its bottom sits 10% of the dial
    // height above the window's bottom, leaving room for the wheels.
    val busLeftX = dialTopLeft.x + dialSize.width - busW - dialSize.width * 0.025f
    val busTopY = dialTopLeft.y + dialSize.height - busH - dialSize.height * 0.10f
    drawRoundRect(
        color = punkRed,
        topLeft = Offset(busLeftX, busTopY),
        size = Size(busW, busH),
        cornerRadius = CornerRadius(8f),
    )
    drawRect(
        color = Color.White.copy(alpha = 0.85f),
        topLeft = Offset(busLeftX, busTopY + busH * 0.48f),
        size = Size(busW, busH * 0.08f),
    )
    // Five upper windows step 18% across, so the last one ends at 92% of the body width. The lower
    // row has four.
    for (i in 0 until 5) {
        drawRoundRect(
            color = punkYellow.copy(alpha = 0.42f),
            topLeft = Offset(
                busLeftX + busW * (0.06f + i * 0.18f),
                busTopY + busH * 0.12f,
            ),
            size = Size(busW * 0.14f, busH * 0.25f),
            cornerRadius = CornerRadius(2f),
        )
    }
    for (i in 0 until 4) {
        drawRoundRect(
            color = punkYellow.copy(alpha = 0.30f),
            topLeft = Offset(
                busLeftX + busW * (0.06f + i * 0.18f),
                busTopY + busH * 0.62f,
            ),
            size = Size(busW * 0.14f, busH * 0.22f),
            cornerRadius = CornerRadius(2f),
        )
    }
    // The wheel centres sit on the body's bottom edge, so half of each wheel hangs below it.
    drawCircle(
        Color.Black,
        radius = busH * 0.16f,
        center = Offset(busLeftX + busW * 0.22f, busTopY + busH),
    )
    drawCircle(
        Color.Black,
        radius = busH * 0.16f,
        center = Offset(busLeftX + busW * 0.74f, busTopY + busH),
    )

    // The scale is squeezed into 10%–80% of the dial width, so the rail runs from about 14.2% to
    // 75.8%. That leaves it clear of the phone box, which ends near 8.8%, and the bus, which
    // starts at 81%.
    drawDialScaleAndNeedle(
        Offset(dialTopLeft.x + dialSize.width * 0.10f, dialTopLeft.y),
        Size(dialSize.width * 0.70f, dialSize.height),
        freq,
        punkRed.copy(alpha = 0.6f),
        Color.White.copy(alpha = 0.9f),
        acidGreen,
    )

    drawKnob(
        center = Offset(w * 0.87f, h * 0.74f),
        radius = h * 0.12f,
        body = Color(0xFF28222C),
        notch = punkRed,
        angle = (freq - 88f) * 14f,
    )
}


/**
 * Shared scale and needle for every chassis. All positions are fractions of the given rectangle,
 * so callers set the scale's size and place through dialTopLeft and dialSize alone.
 */
private fun DrawScope.drawDialScaleAndNeedle(
    dialTopLeft: Offset,
    dialSize: Size,
    freq: Float,
    railColor: Color,
    tickColor: Color,
    needleColor: Color,
) {
    // The rail is inset 6% at each end and sits at 60% of the dial height. The ticks rise from it
    // and the needle crosses it.
    val railLeft = dialTopLeft.x + dialSize.width * 0.06f
    val railRight = dialTopLeft.x + dialSize.width * 0.94f
    val railY = dialTopLeft.y + dialSize.height * 0.60f
    drawLine(
        color = railColor,
        start = Offset(railLeft, railY),
        end = Offset(railRight, railY),
        strokeWidth = 2.4f,
    )
    // 32 steps give 33 ticks. Every fourth tick is major, giving nine taller ticks. Across 20 MHz
    // this is 0.625 MHz per step and 2.5 MHz per major tick.
    val steps = 32
    for (i in 0..steps) {
        val x = railLeft + (railRight - railLeft) * i / steps
        val major = i % 4 == 0
        drawLine(
            color = if (major) tickColor else tickColor.copy(alpha = 0.45f),
            start = Offset(x, railY - dialSize.height * (if (major) 0.22f else 0.11f)),
            end = Offset(x, railY),
            strokeWidth = if (major) 2.5f else 1.4f,
        )
    }
    // Map 88–108 MHz onto the rail
    val t = ((freq - 88f) / 20f).coerceIn(0f, 1f)
    val nx = railLeft + (railRight - railLeft) * t
    drawLine(
        color = needleColor,
        start = Offset(nx, dialTopLeft.y + dialSize.height * 0.18f),
        end = Offset(nx, dialTopLeft.y + dialSize.height * 0.82f),
        strokeWidth = 4.2f,
        cap = StrokeCap.Round,
    )
    // A dot where the needle meets the rail. Its radius is in pixels and does not scale with the
    // dial.
    drawCircle(color = needleColor, radius = 5.5f, center = Offset(nx, railY))
}

/**
 * A knob drawn in order: shadow, body, inner ring, and a notch whose direction shows the angle. At
 * angle 0 the notch points straight up, and positive angles turn it clockwise in degrees.
 */
private fun DrawScope.drawKnob(
    center: Offset,
    radius: Float,
    body: Color,
    notch: Color,
    angle: Float,
) {
    // The shadow is 8% larger and 4 px lower, so it peeks out below the body drawn next.
    drawCircle(
        Color.Black.copy(alpha = 0.45f),
        radius = radius * 1.08f,
        center = Offset(center.x, center.y + 4f),
    )
    drawCircle(body, radius = radius, center = center)
    drawCircle(
        Color.White.copy(alpha = 0.20f),
        radius = radius * 0.85f,
        center = center,
        style = Stroke(width = 1.5f),
    )
    // Only the notch is rotated. The body and ring are centred circles that look the same at any
    // angle.
    withTransform({ rotate(angle, center) }) {
        drawLine(
            color = notch,
            start = Offset(center.x, center.y - radius * 0.72f),
            end = Offset(center.x, center.y - radius * 0.34f),
            strokeWidth = 4.5f,
            cap = StrokeCap.Round,
        )
    }
}
