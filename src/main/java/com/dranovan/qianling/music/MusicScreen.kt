/*
 * Builds the music tab: a search page and a playlist page switched by a segmented control, a mini
 * player bar while a track is loaded, and dialogs for login and full-screen lyrics. All screen
 * state lives in remembered variables inside MusicScreen, and MusicApi calls run in coroutines
 * from the composition scope and write their results back to those variables, which triggers
 * recomposition. MusicStore carries the cookie and account fields between the login paths and
 * every API call, and both login paths verify a cookie with checkCookie before writing it to the
 * store. Playback goes through MusicController: rows hand it a list and an index, and two effects
 * poll its position and reload lyrics when its mediaId changes.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dranovan.qianling.ui.components.AppPage
import kotlinx.coroutines.launch

/** 音乐播放 tab：搜索 / 歌单 两个子页，底部迷你播放条，点封面展开歌词页。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicScreen(controller: MusicController, onBack: () -> Unit) {
    val context = LocalContext.current
    // The store is remembered so one instance serves the whole composition; its cookie is read
    // fresh at each API call, so a login or logout takes effect on the next request without any
    // other wiring.
    val store = remember { MusicStore(context) }
    val scope = rememberCoroutineScope()

    var tab by remember { mutableIntStateOf(0) }
    var keyword by remember { mutableStateOf("") }
    var searchResult by remember { mutableStateOf<List<MusicApi.Song>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var hint by remember { mutableStateOf("") }
    // Each pair is a timestamp in milliseconds and a lyric line, as produced by parseLrc; the
    // lyric page matches the timestamps against position.
    var lyrics by remember { mutableStateOf<List<Pair<Long, String>>>(emptyList()) }
    var showLyrics by remember { mutableStateOf(false) }
    var showLogin by remember { mutableStateOf(false) }
    var showWebLogin by remember { mutableStateOf(false) }
    var account by remember { mutableStateOf<MusicApi.Account?>(null) }
    var playlists by remember { mutableStateOf<List<MusicApi.Playlist>>(emptyList()) }
    // Non-null means the playlist page shows that playlist's tracks (when logged in) instead of
    // the playlist list; plSongs holds those tracks once loaded.
    var openPlaylist by remember { mutableStateOf<MusicApi.Playlist?>(null) }
    var plSongs by remember { mutableStateOf<List<MusicApi.Song>>(emptyList()) }
    var loadingPl by remember { mutableStateOf(false) }
    // Last polled playback position in milliseconds, shared by the mini player bar and the lyric
    // highlight.
    var position by remember { mutableLongStateOf(0L) }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // 进度刷新
    LaunchedEffect(controller.isPlaying, controller.mediaId) {
        while (true) {
            position = controller.positionMs()
            kotlinx.coroutines.delay(500)
        }
    }

    // 切歌时拉歌词
    LaunchedEffect(controller.mediaId) {
        val id = controller.mediaId
        // A mediaId of zero or below means nothing is loaded, so no lyric request is made.
        if (id <= 0) return@LaunchedEffect
        // A failed request or a parse error both fall back to an empty list, which the lyric page
        // shows as 暂无歌词.
        lyrics = runCatching { parseLrc(MusicApi.lyric(id, store.cookie)) }.getOrDefault(emptyList())
    }

    // 进入页面时若已登录，刷新账号信息和歌单
    LaunchedEffect(Unit) {
        // Runs once on entry. With a stored cookie it is verified again; on success the stored uid
        // and nickname are refreshed and playlists are fetched with that uid. If verification
        // fails, account stays null, while the cookie itself is left in the store.
        store.cookie?.let { ck ->
            runCatching { MusicApi.checkCookie(ck) }.getOrNull()?.let { a ->
                account = a
                store.uid = a.uid; store.nickname = a.nickname
                // A failed playlist request leaves an empty list rather than aborting the account
                // refresh.
                playlists = runCatching { MusicApi.playlists(a.uid, ck) }.getOrDefault(emptyList())
            }
        }
    }

    /** 触发搜索；单次只发一次。 */
    fun doSearch() {
        // The keyword is trimmed, so input of only spaces counts as empty and sends nothing.
        val k = keyword.trim()
        if (k.isEmpty()) return
        // The flag stays true until the launched request finishes, so Enter on the keyboard and
        // the search icon cannot start a second request while one is running.
        if (searching) return
        scope.launch {
            searching = true
            hint = ""
            // The fixed arguments 30 and 0 go to MusicApi.search along with the stored cookie,
            // which may be null.
            runCatching { MusicApi.search(k, 30, 0, store.cookie) }
                .onSuccess {
                    searchResult = it
                    // An empty but successful result replaces the list and shows a hint; a failure
                    // keeps the previous results on screen and shows only the error message.
                    if (it.isEmpty()) hint = "没搜到，换个关键词试试"
                }
                .onFailure { hint = "搜索失败：${it.message}" }
            // Reached after both success and failure, so the search button is enabled again either
            // way.
            searching = false
        }
    }

    /** 点结果行切歌。 */
    fun playResults(list: List<MusicApi.Song>, idx: Int) {
        // The whole list and the tapped index go to the controller, so prev and next move within
        // the list the row came from.
        controller.play(list, idx)
        // Clears any leftover search or login message once playback starts.
        hint = ""
    }

    AppPage(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        showBottomNav = true,
        statusBarInset = true,
    ) {
        // Remembered inside the AppPage content, so the chosen sub-page persists across
        // recompositions of this screen.
        var page by remember { mutableIntStateOf(0) } // 0=搜索 1=歌单
        Column(modifier = Modifier.fillMaxSize()) {
            // 自定义 top bar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Spacer(Modifier.width(8.dp))
                Text("音乐", style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
                Spacer(Modifier.weight(1f))
                // 账号按钮
                IconButton(onClick = { showLogin = true }) {
                    // A logged-in account shows the first character of its nickname in a circle,
                    // falling back to 'U' when the nickname is empty.
                    if (account != null) {
                        Box(
                            modifier = Modifier.size(28.dp)
                                .background(MaterialTheme.colorScheme.primaryContainer, androidx.compose.foundation.shape.CircleShape),
                            contentAlignment = Alignment.Center
                        ) { Text((account!!.nickname.firstOrNull() ?: 'U').toString(),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onPrimaryContainer) }
                    } else {
                        Icon(Icons.Default.Person, contentDescription = "登录")
                    }
                }
            }

            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            ) {
                SegmentedButton(selected = page == 0, onClick = { page = 0 },
                    shape = SegmentedButtonDefaults.itemShape(0, 2)) { Text("搜索") }
                SegmentedButton(selected = page == 1, onClick = { page = 1 },
                    shape = SegmentedButtonDefaults.itemShape(1, 2)) { Text("我的歌单") }
            }
            Spacer(Modifier.height(8.dp))

            if (page == 0) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = keyword,
                        onValueChange = { keyword = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("搜歌曲/艺人/专辑") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Search,
                        ),
                        keyboardActions = KeyboardActions(
                            onSearch = { doSearch() },
                        ),
                    )
                    Spacer(Modifier.width(6.dp))
                    IconButton(
                        onClick = { doSearch() },
                        enabled = !searching && keyword.isNotBlank(),
                    ) { Icon(Icons.Default.Search, contentDescription = "搜索") }
                }
                if (hint.isNotBlank()) {
                    // The same hint row shows search errors, the empty-result note and web-login
                    // failures, but only while the search page is showing.
                    MusicHint(hint, MaterialTheme.colorScheme.error)
                }
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Keys come from song ids; LazyColumn requires keys to be unique within a
                    // list, so a result set with a repeated id would fail here.
                    itemsIndexed(searchResult, key = { _, s -> s.id }) { idx, song ->
                        SongRow(song, highlighted = controller.mediaId == song.id) {
                            playResults(searchResult, idx)
                        }
                    }
                }
            } else {
                // 歌单
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Looks up the open playlist's name by id; with nothing open the comparison
                    // uses -1L, and the button then reads 选歌单.
                    val name = playlists.firstOrNull { p ->
                        p.id == (openPlaylist?.id ?: -1L)
                    }?.name ?: "选歌单"
                    // Enabled only when logged in and a playlist is open; tapping it clears the
                    // selection and its tracks, returning to the playlist list.
                    OutlinedButton(
                        onClick = { openPlaylist = null; plSongs = emptyList(); loadingPl = false },
                        enabled = account != null && openPlaylist != null,
                    ) {
                        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (openPlaylist == null && account != null) {
                        Spacer(Modifier.width(6.dp))
                        Text("在下方挑一张歌单 →", style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else if (account == null) {
                        Spacer(Modifier.width(6.dp))
                        Text("(右上头像登录)",
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The track list needs both a login and an open playlist; otherwise the playlist
                // list stays visible, and a pending load shows the spinner below it.
                if (account == null || openPlaylist == null) {
                    Column(
                        modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        LazyColumn {
                            itemsIndexed(playlists, key = { _, p -> p.id }) { _, p ->
                                ListItem(
                                    headlineContent = { Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                    supportingContent = { Text("${p.trackCount} 首") },
                                    modifier = Modifier.clickable {
                                        // openPlaylist is set before the request starts. When
                                        // logged in, the view switches to the track list at once,
                                        // and plSongs fills in when the request returns. A failure
                                        // leaves the list empty; a reply for a playlist no longer
                                        // open is dropped.
                                        openPlaylist = p
                                        loadingPl = true
                                        scope.launch {
                                            val songs = runCatching {
                                                MusicApi.playlistTracks(p.id, store.cookie)
                                            }.getOrDefault(emptyList())
                                            if (openPlaylist != p) return@launch
                                            plSongs = songs
                                            loadingPl = false
                                        }
                                    },
                                )
                            }
                        }
                        // loadingPl is cleared only when a reply for the still-open playlist
                        // arrives or the selection is cleared, so the spinner covers exactly that
                        // window.
                        if (loadingPl) {
                            Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                } else {
                    Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // Resets the same three fields as the name button, so either way back
                        // leaves no stale tracks or spinner.
                        TextButton(onClick = { openPlaylist = null; plSongs = emptyList(); loadingPl = false }) {
                            Text("← 返回歌单列表")
                        }
                        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            itemsIndexed(plSongs, key = { _, s -> s.id }) { idx, song ->
                                SongRow(song, highlighted = controller.mediaId == song.id) {
                                    // Plays from plSongs, the loaded track list of the open
                                    // playlist, not from the search results.
                                    playResults(plSongs, idx)
                                }
                            }
                        }
                    }
                }
            }

            // 底栏迷你播放条
            if (controller.mediaId > 0) {
                MiniPlayerBar(
                    controller = controller,
                    position = position,
                    onPlayPause = { if (controller.isPlaying) controller.pause() else controller.resume() },
                    onPrev = { controller.prev() },
                    onNext = { controller.next() },
                    onSeek = { controller.seekTo(it) },
                    onOpenLyrics = { showLyrics = true },
                )
            }
        }
    }

    if (showLogin) {
        LoginDialog(
            store = store,
            onWebLogin = { showLogin = false; showWebLogin = true },
            // After 退出登录 (the store has no cookie) the account and its playlists go too.
            onDismiss = {
                showLogin = false
                if (store.cookie == null) { account = null; playlists = emptyList(); openPlaylist = null; plSongs = emptyList() }
            },
            onLoggedIn = { acc ->
                account = acc
                showLogin = false
                scope.launch {
                    // LoginDialog writes the cookie to the store before calling onLoggedIn, so it
                    // is normally present here; without it the playlist fetch is skipped.
                    val ck = store.cookie ?: return@launch
                    playlists = runCatching { MusicApi.playlists(acc.uid, ck) }.getOrDefault(emptyList())
                }
            },
        )
    }

    if (showWebLogin) {
        // The first lambda closes the web login; the trailing lambda receives the captured cookie
        // string.
        MusicWebLogin({ showWebLogin = false }) { cookie ->
            showWebLogin = false
            scope.launch {
                // The cookie is saved to the store only after checkCookie succeeds, so a rejected
                // cookie never replaces a stored one.
                runCatching { MusicApi.checkCookie(cookie) }
                    .onSuccess { acc ->
                        store.cookie = cookie; store.uid = acc.uid
                        store.nickname = acc.nickname; store.avatar = acc.avatar
                        account = acc
                        playlists = runCatching { MusicApi.playlists(acc.uid, cookie) }.getOrDefault(emptyList())
                    }
                    .onFailure { hint = "登录失败：${it.message}" }
            }
        }
    }

    // 全屏歌词页
    if (showLyrics) {
        Dialog(
            onDismissRequest = { showLyrics = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    TextButton(onClick = { showLyrics = false }) { Text("收起") }
                    if (lyrics.isEmpty()) {
                        Text("暂无歌词", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        // 当前行：时间戳不晚于播放进度的最后一行
                        val current = lyrics.indexOfLast { it.first <= position }
                        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            // No keys are given, so rows are tracked by position, which allows
                            // repeated timestamps or repeated text.
                            itemsIndexed(lyrics) { idx, line ->
                                Text(line.second,
                                    modifier = Modifier.padding(vertical = 6.dp),
                                    color = if (idx == current) MaterialTheme.colorScheme.primary
                                            else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyLarge)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Login dialog with paste-cookie + 网页登录 button. */
@Composable
private fun LoginDialog(
    store: MusicStore,
    onWebLogin: () -> Unit,
    onDismiss: () -> Unit,
    onLoggedIn: (MusicApi.Account) -> Unit,
) {
    // Holds the pasted cookie text; it is trimmed both for the check and for storage, so leading
    // or trailing whitespace from copying is dropped.
    var paste by remember { mutableStateOf("") }
    // True while a check is in progress; it disables the confirm button and swaps its label for a
    // spinner.
    var busy by remember { mutableStateOf(false) }
    // Error text local to this dialog, separate from the screen's hint.
    var loginHint by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("网易云账号") },
        text = {
            Column {
                TextButton(onClick = onWebLogin) { Text("网页登录（推荐）") }
                Text("或者把网页版网易云的 Cookie（含 MUSIC_U）粘进来。\n在浏览器里登录 music.163.com 后，从开发者工具复制整段 Cookie 即可。",
                    style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = paste, onValueChange = { paste = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("MUSIC_U=...; __csrf=...; ...") },
                    minLines = 3,
                )
                if (loginHint.isNotBlank()) MusicHint(loginHint, MaterialTheme.colorScheme.error)
                Text("Cookie 只存在本机 App 私有目录里，不上传。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && paste.isNotBlank(),
                onClick = {
                    scope.launch {
                        busy = true; loginHint = ""
                        runCatching { MusicApi.checkCookie(paste.trim()) }
                            .onSuccess { acc ->
                                store.cookie = paste.trim(); store.uid = acc.uid
                                store.nickname = acc.nickname; store.avatar = acc.avatar
                                onLoggedIn(acc)
                            }
                            .onFailure { loginHint = "登录失败：${it.message}" }
                        // Reached after both outcomes, re-enabling the button.
                        busy = false
                    }
                },
            ) {
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                    Text("验证中…")
                } else Text("登录")
            }
        },
        dismissButton = {
            if (store.cookie != null) {
                TextButton(onClick = {
                    store.cookie = null; store.uid = 0; store.nickname = ""; store.avatar = null
                    onDismiss()
                }) { Text("退出登录") }
            } else {
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        },
    )
}

/**
 * Draws one song line: cover, title, subtitle and duration. Tapping anywhere on the row calls
 * onClick, and the title turns the primary color when highlighted.
 */
@Composable
internal fun SongRow(song: MusicApi.Song, highlighted: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MusicCover(song.cover, 44.dp, 8.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(song.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = if (highlighted) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium)
            // The album is appended only when it is not blank; for example, an artist A with album
            // B reads "A · B", and with a blank album just "A".
            Text(song.artist + if (song.album.isBlank()) "" else " · ${song.album}",
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
        }
        // The track duration sits at the right edge, outside the weighted column, so long titles
        // are cut with an ellipsis instead of pushing it off screen.
        Text(formatDuration(song.durationMs),
            style = MaterialTheme.typography.labelSmall)
    }
}
