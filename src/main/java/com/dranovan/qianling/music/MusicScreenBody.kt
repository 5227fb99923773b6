/*
 * Lays out the music screen as a fixed top bar above one scrolling list, and holds the search and
 * play actions that the list rows trigger. All state arrives as MutableState holders owned by the
 * caller. The composable reads their values to decide which rows exist, and passes the holders on
 * to row builders that write back into them. doSearch runs on the supplied coroutine scope and
 * uses the searching flag as a guard, so a new request is refused while one is running.
 * playResults hands the whole list and the tapped index to the controller, then clears any
 * message.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.ui.SectionLabel
import com.dranovan.qianling.ui.components.screenPadding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a BoxScope extension it can only be called inside a Box. Every .value read here makes the
 * body recompose when that holder changes.
 */
@Composable
fun BoxScope.MusicScreenBody(
    controller: MusicController,
    scope: CoroutineScope,
    store: MusicStore,
    onBack: () -> Unit,
    showLogin: MutableState<Boolean>,
    account: MutableState<MusicApi.Account?>,
    position: MutableLongState,
    showLyrics: MutableState<Boolean>,
    message: MutableState<String>,
    keyword: MutableState<String>,
    searching: MutableState<Boolean>,
    results: MutableState<List<MusicApi.Song>>,
    openedPlaylist: MutableState<MusicApi.Playlist?>,
    playlistSongs: MutableState<List<MusicApi.Song>>,
    playlists: MutableState<List<MusicApi.Playlist>>,
    listLoading: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = screenPadding().dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, null, Modifier.size(21.dp)) }
            Text("音乐", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { showLogin.value = true }) {
                val current = account.value
                // The avatar appears only when the account has one. Otherwise a generic person
                // icon keeps the button from being empty.
                if (current?.avatar != null) MusicCover(current.avatar, 28.dp, 14.dp) else Icon(Icons.Rounded.Person, null, Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp))
                // The name is shown only when logged in. Otherwise the button reads "登录".
                Text(current?.nickname ?: "登录")
            }
        }
        // weight(1f) gives the list all the height left below the bar, so only the list scrolls
        // and the bar stays in place.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = screenPadding().dp, top = 0.dp, end = screenPadding().dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { with(NowPlayingItem(controller, position, showLyrics)) { Content() } }
            // The hint row exists only while message holds non-blank text. Setting it to "", as
            // doSearch and playResults do, removes the row.
            if (message.value.isNotBlank()) item { MusicHintItem(message) }
            item { SearchRow(scope, store, keyword, searching, message, results) }
            if (results.value.isNotEmpty()) {
                item { SectionLabel("搜索结果") }
                // Each row builder gets the full result list plus its own index, so tapping one
                // song can queue the whole result list in the controller.
                itemsIndexed(results.value) { index, song ->
                    SongResultContent(results.value, controller, results, message)(this, index)
                }
            }
            item { PlaylistHeaderItem(openedPlaylist, playlistSongs) }
            // With no playlist opened, the list shows the account's playlists. Once one is opened,
            // it shows that playlist's songs instead, with a spinner above them while listLoading
            // is true.
            if (openedPlaylist.value == null) {
                // The account hint shows only while no playlists are loaded. The items call below
                // then adds no rows.
                if (playlists.value.isEmpty()) item { AccountHint(account) }
                items(playlists.value) { playlist ->
                    PlaylistItemContent(playlists.value, scope, store, openedPlaylist, listLoading, playlistSongs, message)(this, playlists.value.indexOf(playlist))
                }
            } else {
                if (listLoading.value) item { CenterLoading() }
                itemsIndexed(playlistSongs.value) { index, song ->
                    PlaylistSongContent(playlistSongs.value, controller, playlistSongs, message)(this, index)
                }
            }
        }
    }
}

/** Spinner centred in a list row while a playlist loads. */
@Composable
private fun CenterLoading() = Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

/** 触发搜索；单次只发一次。Trimmed keyword, blanks and a running search ignored; results replace the old list. */
internal fun doSearch(
    scope: CoroutineScope,
    keyword: MutableState<String>,
    searching: MutableState<Boolean>,
    message: MutableState<String>,
    store: MusicStore,
    results: MutableState<List<MusicApi.Song>>,
) {
    // Trimming makes "  abc " search for "abc" and turns a whitespace-only keyword into an empty
    // one, which the next line rejects.
    val k = keyword.value.trim()
    // Both checks run before anything is launched, so a blank keyword or a search in progress
    // leaves all state untouched.
    if (k.isEmpty() || searching.value) return
    scope.launch {
        searching.value = true
        // Clears the previous hint or error so it doesn't linger during the new request.
        message.value = ""
        // Asks for 30 songs starting at offset 0 with the stored cookie. runCatching turns a
        // thrown error into the failure branch, so the coroutine always reaches the reset below.
        runCatching { MusicApi.search(k, 30, 0, store.cookie) }
            .onSuccess { results.value = it; if (it.isEmpty()) message.value = "没搜到，换个关键词试试" }
            .onFailure { message.value = "搜索失败：${it.message}" }
        // Runs after either branch, so the guard in doSearch accepts the next search.
        searching.value = false
    }
}

/** 点结果行切歌：整张列表 + 下标交给 controller。 */
internal fun playResults(controller: MusicController, message: MutableState<String>, list: List<MusicApi.Song>, index: Int) {
    // The controller gets the whole list and the start index, so playback can move on through the
    // rest of that list.
    controller.play(list, index)
    message.value = ""
}
