package com.dranovan.qianling.music

import androidx.compose.runtime.MutableState

// Falls back to an empty list when loading fails.
private suspend fun loadPlaylists(account: MusicApi.Account, store: MusicStore, playlists: MutableState<List<MusicApi.Playlist>>) {
    // This replaces the previous list, so a failure clears the playlists on screen.
    playlists.value = runCatching { MusicApi.playlists(account.uid, store.cookie.orEmpty()) }.getOrDefault(emptyList())
}
