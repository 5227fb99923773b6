/*
 * Renders one now-playing entry of a lazy list: cover art beside the title, artist and queue
 * position, then the playback controls once a song is loaded. All data is read from the controller
 * and the two state holders passed in, so the entry recomposes when they change. Content needs a
 * LazyItemScope receiver.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * 当前播放分区：封面与歌曲信息 + 进度条 + 播放控制（含歌词入口）。
 */
internal class NowPlayingItem(
    private val controller: MusicController,
    private val position: MutableLongState,
    private val showLyrics: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // getOrNull gives null rather than throwing when queueIndex is outside the queue, such as
        // index 0 of an empty queue or -1.
        val nowSong = controller.queue.getOrNull(controller.queueIndex)

        Column(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MusicCover(controller.artwork, 76.dp, 12.dp)
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives this column the width left after the 76dp cover and 12dp spacer,
                // so long titles are ellipsized instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    // ifBlank shows the placeholder for an empty or whitespace-only title.
                    Text(
                        text = controller.title.ifBlank { "还没在放歌" },
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = controller.artist.ifBlank { "搜一首听听吧" },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Shown only when the index points at a real entry, as a 1-based count: index
                    // 2 in a queue of 5 reads "3 / 5".
                    if (nowSong != null && controller.queue.isNotEmpty()) {
                        Text(
                            text = "${controller.queueIndex + 1} / ${controller.queue.size}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // One progress bar: MusicControls draws it with the times under it.
            if (controller.hasSong) {
                // Reading position.longValue here recomposes this entry on each position update.
                // The callback only sets the shared showLyrics state to true.
                MusicControls(
                    controller,
                    position.longValue,
                    { showLyrics.value = true }
                )
            }
        }
    }
}
