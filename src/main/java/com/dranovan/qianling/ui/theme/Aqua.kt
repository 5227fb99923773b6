package com.dranovan.qianling.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.sin

/**
 * Real-time aqua overlay.
 *
 * No image assets are used here. Every visual element is drawn by Compose plus
 * two infinite animations:
 * - phase slowly moves the highlight waves.
 * - rise repeatedly sends the tiny bubbles upward.
 */
@Composable
fun AquaOverlay(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition()
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(12_000, easing = LinearEasing),
        ),
    )
    // A different period from phase keeps the bubbles and waves from repeating in step.
    val rise by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(15_000, easing = LinearEasing),
        ),
    )
    Box(modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // A restrained light falling from the upper side and a quiet floor
            // reflection. Both gradients are transparent away from their focus.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0x8AFFFFFF), Color(0x00FFFFFF)),
                    startY = 0f,
                    endY = h * 0.34f,
                ),
            )
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0x00FFCDE0), Color(0x30FFCDE0)),
                    startY = h * 0.60f,
                    endY = h,
                ),
            )

            // Water-surface bands. The vertical position uses a sine wave, not
            // random jitter, so the motion reads as waves rather than particles.
            repeat(2) { band ->
                val layer = band.toFloat()
                // Band 0 swings 9 dp around 0.13h, and band 1 swings 16 dp around 0.175h.
                val amplitude = (9f + layer * 7f) * density
                val baseline = h * (0.13f + layer * 0.045f)
                val surface = Path().also { path ->
                    var first = true
                    // Starting and ending 24 px past each edge keeps the stroke's ends off-screen.
                    var x = -24f
                    while (x <= w + 24f) {
                        // Draws 1.5 sine cycles across the width, and phase shifts it one full
                        // cycle per 12 s. The layer term offsets the second band's crest.
                        val wave = sin(x / w * 6.2831855f * 1.5f + phase * 6.2831855f + layer * 1.7f)
                        val y = baseline + wave * amplitude
                        if (first) {
                            path.moveTo(x, y)
                            first = false
                        } else {
                            path.lineTo(x, y)
                        }
                        x += 10f
                    }
                }
                drawPath(
                    path = surface,
                    color = if (band == 0) Color(0x3DFFFFFF) else Color(0x24BFE9FF),
                    style = Stroke(width = (1.5f + layer) * density),
                )
            }

            // Bubbles are recalculated from one phase value. Their x positions
            // follow fixed anchors while the y position wraps from bottom to top.
            val fixedCount = 14
            // Must hold at least fixedCount entries, since each bubble indexes its own anchor.
            val anchors = floatArrayOf(0.07f, 0.17f, 0.28f, 0.37f, 0.46f, 0.55f, 0.64f, 0.73f, 0.82f, 0.91f, 0.13f, 0.41f, 0.67f, 0.86f)
            repeat(fixedCount) { index ->
                val progress = (rise + index * 0.127f) % 1f
                // Progress 0 puts a bubble at 1.06h, just below the bottom edge, and progress 1
                // puts it at -0.16h, above the top, so bubbles appear and vanish off-screen.
                val y = h * (1.06f - progress * 1.22f)
                val drift = sin((progress * 5f + index.toFloat()))
                val x = w * anchors[index] + drift * 16f * density
                // Radii cycle through 4, 7, 10 and 13 dp.
                val size = (4f + index % 4 * 3f) * density
                drawCircle(color = Color(0x22FFFFFF), radius = size, center = Offset(x, y))
                drawCircle(color = Color(0x55EEFBFF), radius = size * 0.34f, center = Offset(x - size * 0.34f, y - size * 0.34f))
            }
        }
    }
}
