/*
 * Renders one song of the opened playlist as a SongRow. The row is highlighted when the
 * controller's media id equals the song's id, and a click runs PlayPlaylistSongAction for that
 * index.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** List item for one song of the opened playlist. */
class PlaylistSongContent(
    private val items: List<MusicApi.Song>,
    private val controller: MusicController,
    private val playlistSongs: MutableState<List<MusicApi.Song>>,
    private val message: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if the index lies outside items.
        val s = this.items[index]
        SongRow(
            song = s,
            highlighted = controller.mediaId == s.id,
            onClick = remember(controller, index) {
                // Rebuilt only when the controller or index changes. It receives the index and the
                // shared song-list state rather than the song itself.
                PlayPlaylistSongAction(
                    index,
                    playlistSongs,
                    controller,
                    message
                )
            }
        )
    }

}
