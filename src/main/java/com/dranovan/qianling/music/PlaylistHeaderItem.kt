/*
 * Draws the header row above the playlist section. The title and an optional back button depend on
 * whether a playlist is open. The header shares openedPlaylist and playlistSongs with the rest of
 * the screen and changes them only when that button is pressed.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.PlaylistHeaderItem(
    openedPlaylist: MutableState<MusicApi.Playlist?>,
    playlistSongs: MutableState<List<MusicApi.Song>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Copying the state value into a local lets the null check smart-cast it, so name can be
        // read without a second state read.
        val openedPlaylistValue = openedPlaylist.value
        Text(
            text = if (openedPlaylistValue != null) "歌单 · ${openedPlaylistValue.name}" else "我的歌单",
            style = MaterialTheme.typography.labelLarge,
        )
        // The back button exists only while a playlist is open; with null, the row holds just the
        // title.
        if (openedPlaylist.value != null) {
            // Clears both states together, so the title returns to the list heading and the opened
            // playlist's songs are emptied.
            TextButton(onClick = {
                openedPlaylist.value = null
                playlistSongs.value = emptyList()
            }) { Text("返回歌单列表") }
        }
    }
}
