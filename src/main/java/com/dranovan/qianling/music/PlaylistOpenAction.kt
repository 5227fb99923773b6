/*
 * Click action that marks a playlist as open, shows loading and then fetches its tracks in a
 * coroutine. The tracks go into shared state, or an error message does.
 */
package com.dranovan.qianling.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlaylistOpenAction(
    private val playlist: MusicApi.Playlist,
    private val scope: CoroutineScope,
    private val openedPlaylist: MutableState<MusicApi.Playlist?>,
    private val listLoading: MutableState<Boolean>,
    private val store: MusicStore,
    private val playlistSongs: MutableState<List<MusicApi.Song>>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The playlist is set before launching so the staleness check below compares against this
        // open.
        openedPlaylist.value = playlist
        listLoading.value = true
        scope.launch {
            // A failed fetch becomes a Result instead of ending the coroutine, so loading can
            // still be cleared.
            val result = runCatching { MusicApi.playlistTracks(playlist.id, store.cookie) }
            // A late reply for a playlist that is no longer open is dropped.
            if (openedPlaylist.value != playlist) return@launch
            result
                .onSuccess { playlistSongs.value = it }
                .onFailure { message.value = "歌单加载失败：${it.message}" }
            // This runs after success or failure. A dropped stale reply skips it, so the newer
            // open's coroutine clears loading.
            listLoading.value = false
        }
    }
}
