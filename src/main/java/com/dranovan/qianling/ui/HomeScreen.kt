/*
 * Hosts the signed-in app shell, choosing between sub-pages, six bottom tabs and a music mini bar.
 * The saveable `sub` string picks a full-screen sub-page and overrides `tab`. Tab screens open
 * sub-pages through callbacks, and `back` or the system back gesture clear `sub` to return.
 * Contacts reports whether a chat is open so the navigation bar can be hidden. One
 * `MusicController` is created and connected for the screen's lifetime and shared by the music tab
 * and the mini bar. `AccountPage` loads feedback messages and reloads them whenever its `refresh`
 * counter changes.
 */
package com.dranovan.qianling.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FeedbackItem
import com.dranovan.qianling.data.User
import com.dranovan.qianling.music.MusicController
import com.dranovan.qianling.music.MusicMiniBar
import com.dranovan.qianling.music.MusicScreen
import com.dranovan.qianling.ui.components.AppPage
import com.dranovan.qianling.ui.components.BottomNavHeight
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The list index is the `tab` value used in the `when` below (0 explore … 5 music), so reordering
 * entries changes which screen a tab opens. A non-null emoji is shown instead of the icons.
 */
private val TABS = listOf(
    TabSpec("探索", Icons.Outlined.Explore, Icons.Filled.Explore),
    TabSpec("伙伴", Icons.Outlined.FavoriteBorder, Icons.Filled.Favorite, "🐟"),
    TabSpec("通讯录", Icons.Outlined.Contacts, Icons.Filled.Contacts),
    TabSpec("工作台", Icons.Outlined.Build, Icons.Filled.Build),
    TabSpec("账号", Icons.Outlined.AccountCircle, Icons.Filled.AccountCircle),
    TabSpec("音乐", Icons.Outlined.MusicNote, Icons.Filled.MusicNote),
)

/**
 * 登录后的首页：底部六个标签（探索 / 伙伴 / 通讯录 / 工作台 / 账号 / 音乐）。
 * A sub-page (sub) opens over the tabs and hides the bar, as does an open chat.
 */
@Composable
fun HomeScreen(token: String, user: User, onLogout: () -> Unit) {
    // `tab` and `sub` use rememberSaveable and survive recreation; `chatOpen` and `me` use plain
    // remember and are reset.
    var tab by rememberSaveable { mutableStateOf(0) }
    var sub by rememberSaveable { mutableStateOf<String?>(null) }
    var chatOpen by remember { mutableStateOf(false) }
    // Unkeyed, so a new `user` argument after the first composition is ignored; `me` changes only
    // through the profile callback or the reload below.
    var me by remember { mutableStateOf(user) }
    val back = { sub = null }
    // One player connection for the whole app: the music tab and the mini bar over every page.
    val ctx = LocalContext.current
    // The application context keeps the controller from holding the activity.
    val music = remember { MusicController(ctx.applicationContext) }
    // connect runs when HomeScreen enters composition and dispose runs when it leaves.
    DisposableEffect(music) { music.connect(); onDispose { music.dispose() } }
    // Only enabled while a sub-page is open; on a plain tab, back is left to outer handlers.
    BackHandler(sub != null) { sub = null }
    // A sub-page can change the account (设置 binds an email or phone): read it again when one closes
    // (not at start, where the caller has just read it).
    LaunchedEffect(Unit) {
        // drop(1) skips the current value, and the filter keeps only changes to null, so each
        // closed sub-page triggers one reload. A failed reload is swallowed and keeps the old
        // `me`.
        snapshotFlow { sub }.drop(1).filter { it == null }
            .collect { runCatching { me = withContext(Dispatchers.IO) { Api.me(token).first } } }
    }

    Box(Modifier.fillMaxSize()) {
        // Any `sub` string not listed here falls through to the tab screens.
        when (sub) {
            "feedback" -> FeedbackScreen(token, back)
            "community" -> CommunityScreen(token, back)
            "hall" -> HallScreen(token, back)
            "games" -> GameHallScreen(token, back)
            "profile" -> ProfileScreen(token, me, back) { me = it }
            "settings" -> SettingsScreen(token, me, back)
            "partner" -> PartnerSettingsScreen(token, back)
            "server" -> ServerScreen(back)
            "admin" -> AdminScreen(token, me, back, onLogout)
            "plugins" -> LocalPluginsScreen(LocalContext.current, back)
            "kernel" -> PluginManagerScreen(token, back)
            "platform" -> PlatformScreen(token)
            else -> when (tab) {
                // The explore tab opens a sub-page by passing its key, e.g. "games".
                0 -> ExploreScreen(token) { sub = it }
                1 -> AppPage(showBottomNav = true) { PartnerScreen(token) }
                // The callback reports the chat state, which hides the navigation bar and drops
                // the mini bar's bottom padding.
                2 -> ContactsScreen(token) { chatOpen = it }
                3 -> AppPage(showBottomNav = true) { WorkbenchScreen(LocalContext.current, token, onOpenPage = { sub = it }) }
                // Leaving the music screen switches to tab 0.
                5 -> MusicScreen(music) { tab = 0 }
                else -> AccountPage(token, me, { sub = it }, onLogout)
            }
        }
        // The mini bar is hidden only on the music tab with no sub-page. It sits above the
        // navigation bar when that is visible, e.g. sub=null, tab=0, no chat gives BottomNavHeight
        // padding; with a chat open it gives 0.dp.
        if (sub != null || tab != 5) Box(Modifier.align(Alignment.BottomCenter).padding(bottom = if (sub == null && !chatOpen) BottomNavHeight else 0.dp)) {
            // Tapping it closes any sub-page and switches to the music tab.
            MusicMiniBar(music) { sub = null; tab = 5 }
        }
        // This condition must match the padding condition above, or the mini bar overlaps the bar
        // or floats above empty space.
        if (sub == null && !chatOpen) {
            NavigationBar(Modifier.align(Alignment.BottomCenter)) {
                TABS.forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { if (t.emoji != null) Text(t.emoji) else Icon(if (tab == i) t.filled else t.outlined, null) },
                        label = { Text(t.label) },
                    )
                }
            }
        }
    }
}

/** 账号页：我的（资料、设置、伙伴、服务器、退出登录）和消息（反馈）。 */
@Composable
private fun AccountPage(token: String, user: User, onOpen: (String) -> Unit, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A counter rather than a flag, because each change of its value restarts the LaunchedEffect
    // below.
    val refresh = remember { mutableStateOf(0) }
    var messages by remember { mutableStateOf<Pair<List<FeedbackItem>, Int>?>(null) }
    var err by remember { mutableStateOf("") }
    // On failure `messages` keeps the last successful load, but the error hint below takes
    // precedence while `err` is non-empty.
    LaunchedEffect(refresh.value) {
        runCatching { withContext(Dispatchers.IO) { loadFeedback(token) } }
            .onSuccess { messages = it; err = "" }.onFailure { err = it.message ?: "消息读不到" }
    }
    AppPage(showBottomNav = true) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = screenPadding().dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Fixed items pass shared lambda instances instead of building new ones.
            item(content = HomeMineHeader.content)
            item {
                QianlingCard(Modifier.fillMaxWidth().clickable { onOpen("profile") }) {
                    // An empty nickname falls back to the username.
                    Text(user.nickname.ifEmpty { user.username }, style = MaterialTheme.typography.titleMedium)
                    Text("@${user.username} · UID ${user.uid}", color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            item {
                QianlingCard(Modifier.fillMaxWidth()) {
                    TextButton({ onOpen("settings") }) { Text("设置") }
                    TextButton({ onOpen("partner") }) { Text("伙伴") }
                    TextButton({ onOpen("server") }) { Text("服务器") }
                    // The admin entry appears only when role is exactly "admin".
                    if (user.role == "admin") TextButton({ onOpen("admin") }) { Text("后台") }
                    TextButton(onLogout) { Text("退出登录") }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    HomeMessagesHeading.content()
                    // The unread count is the pair's second value; it shows 0 while loading or
                    // after a failed first load.
                    Text("${messages?.second ?: 0} 条未读", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.weight(1f))
                    // The launch runs in this page's scope, which is cancelled when AccountPage
                    // leaves composition.
                    TextButton({ scope.launch { refreshMessages(token, refresh) } },
                        content = HomeMarkAllReadLabel.content)
                }
            }
            // Copying the delegated state to a local val lets the null check smart-cast it in the
            // branches.
            val m = messages
            // Branch order matters: an error wins over loading, and loading wins over empty. If
            // the first load fails, `messages` stays null but the error hint is shown.
            when {
                err.isNotEmpty() -> item { QHint(err, isError = true) }
                m == null -> item(content = HomeMessagesLoading.content)
                m.first.isEmpty() -> item(content = HomeNoMessagesCard.content)
                else -> items(m.first) { f -> FeedbackRow(f) }
            }
            // The spacer is always the last item, after whichever message branch was taken.
            item(content = HomeBottomSpacer.content)
        }
    }
}

@Composable
private fun FeedbackRow(f: FeedbackItem) {
    QianlingCard(Modifier.fillMaxWidth()) {
        Text(f.text, style = MaterialTheme.typography.bodyMedium)
        // Unread entries get a "· 未读" suffix and the accent color; read ones show only the
        // username in muted color.
        Text(if (f.read) f.username else "${f.username} · 未读", color = if (f.read) textMuted else accent,
            style = MaterialTheme.typography.labelSmall)
    }
}

/** Small muted section heading in a list. */
@Composable
fun SectionLabel(text: String) {
    // The 12dp top padding separates the heading from the item above.
    Text(text, color = textMuted, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 12.dp))
}

/** Body of the card shown when there are no messages. */
internal object HomeNoMessagesHint {
    /** Body of the card shown when there are no messages. */
    @JvmField
    val content: @Composable ColumnScope.() -> Unit = { QHint("还没有消息") }
}
