/*
 * Click action that plays the opened playlist starting at a stored index.
 */
package com.dranovan.qianling.music

import androidx.compose.runtime.MutableState

internal class PlayPlaylistSongAction(
    private val index: Int,
    private val playlistSongs: MutableState<List<MusicApi.Song>>,
    private val controller: MusicController,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The song list is read at click time, not at construction, so it uses whatever list is
        // current.
        playResults(controller, message, playlistSongs.value, index)
    }
}
