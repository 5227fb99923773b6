/*
 * Loads a sticker PNG from the app's assets by name and draws it with an endless back-and-forth
 * scale, tilt and vertical drift. motionOf picks the timing and from/to bounds for each expression
 * name, with a default for unknown names. StickerView runs three floats from one infinite
 * transition over those bounds and applies them through a graphics layer. Nothing is drawn while
 * the bitmap is null, whether it is still loading or failed to load.
 */
package com.dranovan.qianling.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

/** Per-expression motion so the sticker feels alive, not frozen. */
private fun motionOf(name: String): Motion = when (name) {
    "08_wow"   -> Motion(360, 0.94f, 1.12f, 0f, 0f, 0f, -0.020f)       // astonished pop
    "09_cry"   -> Motion(260, 0.98f, 1.02f, 0f, 0f, -0.012f, 0.012f)   // sob shake
    "03_angry" -> Motion(110, 0.97f, 1.03f, -2f, 2f, 0f, 0f)           // fume tremble
    "05_love"  -> Motion(680, 0.95f, 1.09f, 0f, 0f, 0f, 0f)            // heartbeat beat
    "11_wink"  -> Motion(1400, 1f, 1.04f, -8f, 2f, 0f, -0.010f)        // cheeky wink tilt
    "04_shy"   -> Motion(1500, 1f, 1.02f, -5f, 5f, 0f, -0.008f)        // shy wiggle
    "06_sleep" -> Motion(3200, 1f, 1f, 0f, 0f, 0.025f, -0.020f)        // drowsy drift
    "01_happy" -> Motion(520, 0.92f, 1.06f, 0f, 0f, 0.020f, -0.030f)   // joyful hop
    "07_cheer" -> Motion(420, 0.90f, 1.08f, 0f, 0f, 0.030f, -0.040f)   // cheer leap
    "02_sad"   -> Motion(2400, 1f, 1f, 0f, 0f, -0.015f, 0.030f)        // slow droop sway
    "12_think" -> Motion(2000, 1f, 1f, -4f, 4f, 0.005f, -0.010f)       // pondering rock
    "10_smile" -> Motion(1600, 0.98f, 1.03f, 0f, 0f, 0f, 0f)           // soft bounce
    else -> Motion(1000, 0.98f, 1.03f, 0f, 0f, 0f, 0f)
}

/** Renders a sticker (assets/stickers/<name>.png), loaded as a Bitmap, with a motion tuned
 *  to that expression. Draws nothing until the bitmap has loaded. */
@Composable
fun StickerView(name: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Keyed on name, so a new name restarts loading, and the value starts as null until the first
    // load finishes.
    val bitmap by produceState<Bitmap?>(initialValue = null, name) {
        // A missing asset or read error becomes null instead of crashing; decodeStream also yields
        // null for undecodable data.
        value = runCatching {
            ctx.assets.open("stickers/$name.png").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }

    // Unknown names fall back to a 1000 ms cycle with only a slight scale pulse, no rotation and
    // no drift.
    val m = motionOf(name)
    val t = rememberInfiniteTransition(label = "sticker")
    // RepeatMode.Reverse makes each value ping-pong between its bounds, taking m.ms milliseconds
    // per direction.
    val s by t.animateFloat(
        initialValue = m.scaleFrom, targetValue = m.scaleTo,
        animationSpec = infiniteRepeatable(tween(m.ms, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "sticker-scale",
    )
    val r by t.animateFloat(
        initialValue = m.rotFrom, targetValue = m.rotTo,
        animationSpec = infiniteRepeatable(tween(m.ms, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "sticker-rot",
    )
    // Drift uses linear easing, unlike scale and rotation, so it moves at a steady speed.
    val dy by t.animateFloat(
        initialValue = m.dyFrom, targetValue = m.dyTo,
        animationSpec = infiniteRepeatable(tween(m.ms, easing = LinearEasing), RepeatMode.Reverse),
        label = "sticker-dy",
    )
    // Leaves without emitting anything until a bitmap exists.
    val bmp = bitmap ?: return

    Image(
        bitmap = bmp.asImageBitmap(),
        contentDescription = name,
        modifier = modifier.graphicsLayer {
            scaleX = s; scaleY = s
            rotationZ = r
            // dy is a fraction of the layer height: dy = -0.02 on a 200 px tall sticker shifts it
            // up 4 px.
            translationY = dy * size.height // vertical drift in the sticker's own pixels
        },
        contentScale = ContentScale.Fit,
    )
}
