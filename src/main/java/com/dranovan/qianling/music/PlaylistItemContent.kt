/*
 * Renders one playlist row of a lazy list. It reads the playlist at the given index and shows its
 * cover, a single-line name and its track count. A click runs a PlaylistOpenAction built from that
 * playlist. The action also receives the coroutine scope, the store, and the caller's
 * opened-playlist, loading, song-list and message states held by this class.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** List item for one playlist: cover, name and song count; a click opens the playlist. */
class PlaylistItemContent(
    private val items: List<MusicApi.Playlist>,
    private val coroutineScope: CoroutineScope,
    private val store: MusicStore,
    private val openedPlaylist: MutableState<MusicApi.Playlist?>,
    private val listLoading: MutableState<Boolean>,
    private val playlistSongs: MutableState<List<MusicApi.Song>>,
    private val message: MutableState<String>
) {
    /**
     * The signature matches lazy list item content. The scope is not read here, and the index must
     * lie within items or the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val pl = this.items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(pl, coroutineScope, store) {
                        // The click handler is kept across recompositions and is rebuilt only when
                        // the playlist, coroutine scope or store changes. The state holders are
                        // not keys.
                        PlaylistOpenAction(
                            pl,
                            coroutineScope,
                            openedPlaylist,
                            listLoading,
                            store,
                            playlistSongs,
                            message
                        )
                    }
                )
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The cover is followed by a fixed 10 dp gap before the text column.
            MusicCover(pl.cover, 46.dp, 8.dp)
            Spacer(Modifier.width(10.dp))
            // Weight 1 lets the text column take all the width left after the cover and the
            // spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Long playlist names are cut to a single line.
                Text(pl.name, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                // Shows the track count with its unit suffix, in a smaller and muted style.
                Text(
                    "${pl.trackCount} 首",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

}
