/*
 * Compose building blocks for the music player: vector-style control glyphs, a cover image, a mini
 * bar, the full control row, a scrolling lyric view and a hint label. MusicGlyph is the shared
 * icon primitive, reused by the cover fallback and every control button. The bar and controls read
 * state from MusicController and send taps back through its toggle, next, prev and cycleRepeat
 * calls. The lyric view and controls take the playback position as a parameter, so the caller must
 * feed it a fresh positionMs to move the progress bar and the lyric highlight.
 */
package com.dranovan.qianling.music

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 播放控制图标：纯 Canvas 绘制。 */
@Composable
fun MusicGlyph(kind: String, color: Color = MaterialTheme.colorScheme.onSurface, iconSize: Dp = 24.dp) {
    // Every coordinate is a fraction of the canvas width or height, so a shape keeps its
    // proportions at any iconSize.
    Canvas(Modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        // Any kind other than prev, next, play or pause, including a typo, falls through to the
        // note branch.
        when (kind) {
            "prev", "next" -> {
                val path = Path()
                // The next and prev triangles mirror each other: next points right with its tip at
                // 0.68w, and prev points left with its tip at 0.32w.
                if (kind == "next") {
                    path.moveTo(w * 0.22f, h * 0.18f); path.lineTo(w * 0.68f, h * 0.5f); path.lineTo(w * 0.22f, h * 0.82f)
                } else {
                    path.moveTo(w * 0.78f, h * 0.18f); path.lineTo(w * 0.32f, h * 0.5f); path.lineTo(w * 0.78f, h * 0.82f)
                }
                path.close()
                drawPath(path, color)
                // The bar sits just outside the triangle tip, at 0.18w for prev and at 0.72w for
                // next, which gives the skip-to-end look. At 24dp the bar is about 1.9dp wide.
                val x = if (kind == "prev") w * 0.18f else w * 0.72f
                drawRect(color, Offset(x, h * 0.18f), Size(w * 0.08f, h * 0.64f))
            }
            "play" -> {
                val path = Path().apply {
                    moveTo(w * 0.26f, h * 0.14f); lineTo(w * 0.86f, h * 0.5f); lineTo(w * 0.26f, h * 0.86f); close()
                }
                drawPath(path, color)
            }
            "pause" -> {
                // Two equal bars 0.16w wide, leaving a 0.16w gap between 0.42w and 0.58w.
                drawRect(color, Offset(w * 0.26f, h * 0.16f), Size(w * 0.16f, h * 0.68f))
                drawRect(color, Offset(w * 0.58f, h * 0.16f), Size(w * 0.16f, h * 0.68f))
            }
            else -> { // note：音符
                // The note is built from a vertical stem, a flag across its top and a round head
                // whose centre sits left of the stem.
                drawRect(color, Offset(w * 0.58f, h * 0.14f), Size(w * 0.07f, h * 0.56f))
                drawRect(color, Offset(w * 0.58f, h * 0.14f), Size(w * 0.28f, h * 0.07f))
                drawCircle(color, radius = w * 0.16f, center = Offset(w * 0.42f, h * 0.72f))
            }
        }
    }
}

/** 封面：后台解码，失败落回音符。 */
@Composable
fun MusicCover(url: String?, size: Dp, corner: Dp = 10.dp) {
    // Keying remember on url resets the bitmap to null whenever the url changes, so the old cover
    // never shows while the new one loads.
    var bmp by remember(url) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(url) {
        // Decoding runs on the IO dispatcher, off the main thread. A blank or null url, or a null
        // result from loadBitmap, leaves bmp null and shows the note fallback.
        bmp = if (url.isNullOrBlank()) null else withContext(Dispatchers.IO) { loadBitmap(url) }
    }
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(corner))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // Copied to a local val because a delegated var cannot be smart-cast to non-null.
        val b = bmp
        if (b != null) {
            Image(b.asImageBitmap(), null, Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            // The fallback glyph is 40% of the cover size, so a 38dp cover draws a 15.2dp note.
            MusicGlyph("note", MaterialTheme.colorScheme.onSurfaceVariant, size * 0.4f)
        }
    }
}

/** 底部全局 mini 播放器条。无歌曲时不渲染。 */
@Composable
fun MusicMiniBar(controller: MusicController, onClick: () -> Unit) {
    // Returns before emitting anything, so the bar takes no space at all when there is no song.
    if (!controller.hasSong) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.75f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MusicCover(controller.artwork, 38.dp, corner = 8.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text column take whatever width is left, so the two buttons keep
        // their fixed 36dp.
        Column(Modifier.weight(1f)) {
            Text(controller.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium)
            // When the artist is blank the second line is left out entirely, not kept as an empty
            // row.
            if (controller.artist.isNotBlank()) {
                Text(controller.artist, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        IconButton(onClick = { controller.toggle() }, modifier = Modifier.size(36.dp)) {
            MusicGlyph(if (controller.isPlaying) "pause" else "play", iconSize = 20.dp)
        }
        IconButton(onClick = { controller.next() }, modifier = Modifier.size(36.dp)) {
            MusicGlyph("next")
        }
    }
}

/** 播放控制区：进度条 + 时间 + 循环模式/上一首/播放暂停/下一首/歌词。 */
@Composable
fun MusicControls(controller: MusicController, positionMs: Long, onShowLyric: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // The duration is read once and used for both the progress ratio and the right-hand time
        // label.
        val dur = controller.durationMs
        LinearProgressIndicator(
            progress = { if (dur > 0) (positionMs.toFloat() / dur).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp))
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            Text(formatDuration(positionMs), style = MaterialTheme.typography.labelSmall)
            Text(formatDuration(dur), style = MaterialTheme.typography.labelSmall)
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
            IconButton(onClick = { controller.cycleRepeat() }) {
                // A repeatMode of 1 or 2 picks its own label, and any other value, 0 included,
                // shows the list label.
                val label = when (controller.repeatMode) {
                    MusicService.REPEAT_ONE -> "单曲"; MusicService.REPEAT_SHUFFLE -> "随机"; else -> "列表"
                }
                // repeatMode==0（列表）用弱化色
                val c = if (controller.repeatMode == MusicService.REPEAT_LIST) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary
                Text(label, style = MaterialTheme.typography.labelMedium, color = c)
            }
            IconButton(onClick = { controller.prev() }, modifier = Modifier.size(44.dp)) {
                MusicGlyph("prev")
            }
            IconButton(onClick = { controller.toggle() }, modifier = Modifier.size(56.dp)) {
                MusicGlyph(if (controller.isPlaying) "pause" else "play", iconSize = 38.dp)
            }
            IconButton(onClick = { controller.next() }, modifier = Modifier.size(44.dp)) {
                MusicGlyph("next")
            }
            // The lyric button reuses the note glyph and only calls back to the caller; it does
            // not touch the controller.
            IconButton(onClick = onShowLyric) {
                MusicGlyph("note")
            }
        }
    }
}

/** 滚动歌词：当前行居中高亮，其余暗淡，窗口随播放进度滚动。 */
@Composable
fun MusicLyrics(lines: List<Pair<Long, String>>, positionMs: Long, modifier: Modifier = Modifier) {
    // An empty list shows a placeholder and returns before the scroll state and effect are ever
    // created.
    if (lines.isEmpty()) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text("暂无歌词", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    var cur = -1
    // Scans from the end for the last line whose time is at or before the position, which relies
    // on the lines being sorted by time. With times 0, 5000 and 9000 and a position of 7000, cur
    // is 1.
    for (i in lines.indices.reversed()) {
        if (lines[i].first <= positionMs) { cur = i; break }
    }
    // Before the first timestamp cur stays -1 and is clamped to 0, so the first line counts as
    // current.
    val current = cur.coerceAtLeast(0)
    val listState = rememberLazyListState()
    // 当前行变化 → 列表滚到当前行上方三行处
    LaunchedEffect(current) {
        // This runs only when the current index changes. At index 5 it scrolls to item 2, keeping
        // three earlier lines visible; indices 0 to 3 all scroll to 0, so a song change or a seek
        // back to the start brings the first line back into view.
        listState.animateScrollToItem((current - 3).coerceAtLeast(0))
    }
    LazyColumn(
        modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        itemsIndexed(lines) { i, (time, text) ->
            // 当前行：已开始且下一行未开始（首行在开始前也算当前行）
            val nextTime = lines.getOrNull(i + 1)?.first
            // Each row works out on its own whether it is active. For sorted lines this matches
            // current: with two equal timestamps only the later one is active, because the earlier
            // one's next time is not greater than the position.
            val active = (time <= positionMs || i == 0) && (nextTime == null || nextTime > positionMs)
            Text(
                text,
                style = if (active) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodySmall,
                color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }
    }
}

/** 浅色提示文字。 */
@Composable
fun MusicHint(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    // Vertical padding only, so the hint lines up with its surrounding content horizontally.
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(vertical = 6.dp)
    )
}

/** 音乐页底栏播放条：封面、歌名、循环模式、上一首/播放暂停/下一首、歌词入口，和可拖动跳转的进度条。 */
@Composable
fun MiniPlayerBar(
    controller: MusicController,
    position: Long,
    onPlayPause: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Long) -> Unit,
    onOpenLyrics: () -> Unit,
) {
    val dur = controller.durationMs
    // While the thumb is dragged the bar follows the finger, not the polled position; the seek is
    // sent once, when the drag ends.
    var drag by remember { mutableStateOf<Float?>(null) }
    val shown = drag?.let { (it * dur).toLong() } ?: position
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable(onClick = onOpenLyrics)) { MusicCover(controller.artwork, 44.dp, 8.dp) }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(controller.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                Text(controller.artist, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = { controller.cycleRepeat() }) {
                Text(when (controller.repeatMode) { MusicService.REPEAT_ONE -> "单曲"; MusicService.REPEAT_SHUFFLE -> "随机"; else -> "列表" }, style = MaterialTheme.typography.labelMedium)
            }
            IconButton(onClick = onPrev, modifier = Modifier.size(40.dp).semantics { contentDescription = "上一首" }) { MusicGlyph("prev") }
            IconButton(onClick = onPlayPause, modifier = Modifier.size(44.dp).semantics {
                contentDescription = if (controller.isPlaying) "暂停" else "播放"
            }) { MusicGlyph(if (controller.isPlaying) "pause" else "play", iconSize = 30.dp) }
            IconButton(onClick = onNext, modifier = Modifier.size(40.dp).semantics { contentDescription = "下一首" }) { MusicGlyph("next") }
            IconButton(onClick = onOpenLyrics, modifier = Modifier.semantics { contentDescription = "歌词" }) { MusicGlyph("note") }
        }
        Slider(
            value = if (dur > 0) (shown.toFloat() / dur).coerceIn(0f, 1f) else 0f,
            onValueChange = { drag = it },
            onValueChangeFinished = { drag?.let { onSeek((it * dur).toLong()) }; drag = null },
            enabled = dur > 0,
            modifier = Modifier.fillMaxWidth().height(24.dp),
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            Text(formatDuration(shown), style = MaterialTheme.typography.labelSmall)
            Text(formatDuration(dur), style = MaterialTheme.typography.labelSmall)
        }
    }
}
