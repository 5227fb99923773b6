/*
 * Builds a Compose admin screen with four tabs, chosen by an integer held in AdminScreen, that
 * list users, posts, database users and test builds. AdminScreen holds all the screen's state
 * through remember and passes values and setter lambdas down to the row composables, so every row
 * reports into the one shared msg line. Data arrives in three ways. An effect that runs once on
 * entry loads users, posts, invites and the registration flag. A tab-keyed effect loads the lists
 * for individual tabs. Row buttons run server calls through adminAct, which reloads users and
 * posts afterwards. The internal functions at the end load and mute through MutableState holders
 * instead of local vars.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.PostItem
import com.dranovan.qianling.data.TestBuild
import com.dranovan.qianling.data.UpdateChecker
import com.dranovan.qianling.data.User
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.T
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 后台：用户 / 留言板 / 数据库 / 测试包 四个 tab，顶栏按钮切换。 */
@Composable
fun AdminScreen(
    token: String,
    me: User,
    onBack: () -> Unit,
    onLogout: () -> Unit = {},
) {
    var tab by remember { mutableStateOf(0) } // 后台默认开用户（0 用户 / 1 留言板 / 2 数据库 / 3 测试包）
    // null means not loaded yet and makes a tab show 加载中…, while an empty list gets its own hint
    // instead; the same holds for posts, dbUsers and testBuilds.
    var users by remember { mutableStateOf<List<User>?>(null) }
    var posts by remember { mutableStateOf<List<PostItem>?>(null) }
    var msg by remember { mutableStateOf("") }
    // Stays null until the registration flag has been fetched, and is passed to RegistrationToggle
    // as it is.
    var regOpen by remember { mutableStateOf<Boolean?>(null) }
    var dbUsers by remember { mutableStateOf<List<Api.DbUser>?>(null) }
    var testBuilds by remember { mutableStateOf<List<TestBuild>?>(null) }
    // Shared by every test-build row: buildPicked holds the code of the build being downloaded, 0
    // when none, and buildStage holds its progress in percent.
    var buildPicked by remember { mutableStateOf(0) }
    var buildStage by remember { mutableStateOf(0) }
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // 邀请码：备注、生成中、提示和已有的码（注册关掉时靠它们注册）
    val inviteNote = remember { mutableStateOf("") }
    val inviteBusy = remember { mutableStateOf(false) }
    val inviteMsg = remember { mutableStateOf("") }
    val invites = remember { mutableStateOf<List<Api.InviteItem>>(emptyList()) }
    val scope = rememberCoroutineScope()

    // Launches in the screen's scope rather than suspending, so row actions that call it return at
    // once. Users are fetched before posts, and a failure in the users call skips posts, which
    // keeps its previous value (null on first load, so 加载中… stays).
    fun reload() {
        scope.launch {
            try {
                users = withContext(Dispatchers.IO) { Api.adminUsers(token) }
                posts = withContext(Dispatchers.IO) { Api.adminPosts(token) }
            } catch (e: Exception) { msg = e.message ?: "加载失败" }
        }
    }
    // Runs once while the screen stays in composition. reload and reloadInvites each launch their
    // own coroutine and return, so those loads run alongside the registration-flag fetch, which
    // this effect waits for.
    LaunchedEffect(Unit) {
        reload()
        reloadInvites(scope, token, invites, inviteMsg)
        regOpen = withContext(Dispatchers.IO) { FetchRegistrationOpen(token)() }
    }

    // 进入测试包 tab 时拉包列表；进入数据库 tab 且尚未加载时拉数据库用户列表。
    LaunchedEffect(tab) {
        if (tab == 3) {
            // Switching away from tab 3 mid-request restarts this effect and cancels the call;
            // CancellationException is rethrown rather than shown, so a cancelled load writes
            // nothing to msg.
            try { testBuilds = withContext(Dispatchers.IO) { Api.testBuilds(token) } }
            catch (e: Throwable) { if (e is CancellationException) throw e; msg = e.message ?: "测试包列表拉不到" }
        }
        // Because the check is dbUsers == null, a failed load leaves it null and the next visit to
        // tab 2 tries again.
        if (tab == 2 && dbUsers == null) {
            try { dbUsers = withContext(Dispatchers.IO) { FetchDbUsers(token)() } }
            catch (e: Throwable) { if (e is CancellationException) throw e; msg = e.message ?: "数据库加载失败" }
        }
    }

    // Every tab is one lazy list: a header item, the tab's content, then the footer; imePadding
    // lifts the content above the soft keyboard.
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(horizontal = screenPadding().dp), verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // 顶栏：返回、tab 切换按钮和提示消息
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text("← 返回", color = T.Berry) }
                    // Indexes the label list by tab, so tab must stay within 0..3; for example tab
                    // 2 gives 后台 · 数据库.
                    Text("后台 · ${listOf("用户", "留言", "数据库", "测试包")[tab]}", color = T.Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AdminTabBtn("用户", tab == 0) { tab = 0 }
                    AdminTabBtn("留言", tab == 1) { tab = 1 }
                    AdminTabBtn("数据库", tab == 2) { tab = 2 }
                    AdminTabBtn("测试包", tab == 3) { tab = 3 }
                }
                // msg is never cleared on this screen, so the latest success or error text stays
                // until another replaces it.
                if (msg.isNotBlank()) Text(msg, color = T.Berry, fontSize = 12.sp)
            }
        }
        // Tab 0 emits these items before the when below adds the user list, so the registration
        // switch, the InviteItemContent block, the invite codes and the logout button all sit
        // above the users.
        if (tab == 0) {
            // 注册开关
            item {
                RegistrationToggle(
                    open = regOpen, scope = scope, token = token,
                    onOpen = { regOpen = it }, onMsg = { msg = it },
                )
            }
            item { with(InviteItemContent(scope, token, clipboard, inviteNote, inviteBusy, inviteMsg, invites)) { Content() } }
            // Reading invites.value here makes the list recompose when reloadInvites replaces it.
            items(invites.value) { inv -> InviteRow(inv, CopyInviteAction(clipboard, inv, inviteMsg)) }
            item { LogoutSquareBtn(onLogout = onLogout) }
        }

        // The else branch covers tab 3 as well as any value outside 0..2.
        when (tab) {
            0 -> {
                val u = users
                if (u == null) item { Text("加载中…", color = T.Ink, fontSize = 12.sp) }
                else items(u) { user ->
                    UserRow(user = user, scope = scope, token = token, onMsg = { msg = it }, onReload = { reload() })
                }
            }
            1 -> {
                val p = posts
                if (p == null) item { Text("加载中…", color = T.Ink, fontSize = 12.sp) }
                else if (p.isEmpty()) item { with(EmptyPostsHint) { invoke() } }
                else items(p) { post ->
                    PostRow(post = post, scope = scope, token = token, onMsg = { msg = it }, onReload = { reload() })
                }
            }
            2 -> {
                val list = dbUsers
                if (list == null) item { Text("加载中…", color = T.Ink, fontSize = 12.sp) }
                else if (list.isEmpty()) item { with(EmptyUsersHint) { invoke() } }
                else items(list) { DbUserRow(it) }
            }
            else -> {
                val tb = testBuilds
                if (tb == null) item { Text("加载中…", color = T.Ink, fontSize = 12.sp) }
                else if (tb.isEmpty()) item { with(EmptyTestPackageHint) { invoke() } }
                else items(tb) { b ->
                    TestBuildRow(
                        b = b, scope = scope, token = token, msg = { msg = it },
                        picked = buildPicked, onPick = { buildPicked = it },
                        stage = buildStage, onStage = { buildStage = it }, ctx = ctx,
                    )
                }
            }
        }
        // Adds 20 dp of bottom space after every tab's content.
        item { Footer() }
    }
}

// 测试包列表用的格式化

internal fun fmtTestSize(n: Long): String = when {
    // Sizes of at least 1 MiB show one decimal, so 5242880 gives 5.0 MB; the decimal separator
    // follows the default locale used by String.format.
    n >= 1024L * 1024 -> "%.1f MB".format(n / 1048576.0)
    // Integer division truncates the KB value: 1536 bytes gives 1 KB, and 1048575 gives 1023 KB.
    n >= 1024 -> "${n / 1024} KB"
    else -> "$n B"
}

internal fun fmtTestTime(ms: Long): String {
    // Zero or negative times give an empty string, so a row shows nothing after its separator.
    if (ms <= 0) return ""
    // Uses the device's default time zone and prints no year, so 14:05 on 3 March comes out as
    // 03-03 14:05.
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ms))
}

@Composable
private fun AdminTabBtn(label: String, selected: Boolean, onClick: () -> Unit) {
    // Marks the selected tab with a trailing ● and the accent color, while the other tabs use
    // textMuted.
    TextButton(onClick = onClick) { Text(if (selected) "$label ●" else label, color = if (selected) accent else textMuted) }
}

@Composable
private fun LogoutSquareBtn(onLogout: () -> Unit) {
    OutlinedButton(onClick = onLogout, shape = RoundedCornerShape(6.dp)) { Text("退出登录", color = T.Berry) }
}

@Composable
private fun Footer() { Spacer(Modifier.height(20.dp)) }

/** Runs one admin call off the main thread, then reports [done] and reloads; a failure only reports. */
private fun adminAct(scope: CoroutineScope, onMsg: (String) -> Unit, onReload: () -> Unit, done: String, call: () -> Unit) {
    // done is reported and onReload runs only after call returns without throwing. Any Exception
    // from call skips the reload and sends its message, or 操作失败, to onMsg instead.
    scope.launch {
        try {
            withContext(Dispatchers.IO) { call() }
            onMsg(done)
            onReload()
        } catch (e: Exception) { onMsg(e.message ?: "操作失败") }
    }
}

@Composable
private fun UserRow(user: User, scope: CoroutineScope, token: String, onMsg: (String) -> Unit, onReload: () -> Unit) {
    QianlingCard(Modifier.fillMaxWidth()) {
        // Falls back to the username when the nickname is empty.
        Text(user.nickname.ifEmpty { user.username }, style = MaterialTheme.typography.titleSmall)
        Text("@${user.username}" + if (user.role == "admin") " · 管理员" else "", color = textMuted, style = MaterialTheme.typography.bodySmall)
        // Compared with the clock only when the row composes, so the 禁言中 line stays after
        // mutedUntil passes until something recomposes the row.
        if (user.mutedUntil > System.currentTimeMillis()) {
            Text("禁言中 · 到 " + fmtTestTime(user.mutedUntil), color = T.Berry, style = MaterialTheme.typography.labelSmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // 60 overrides muteUser's default of 24 * 60 = 1440 minutes; the next button relies on
            // that default for one day.
            TextButton({ adminAct(scope, onMsg, onReload, "已禁言 1 小时") { muteUser(token, user, 60) } }) { with(MuteOneHourLabel) { invoke() } }
            TextButton({ adminAct(scope, onMsg, onReload, "已禁言 1 天") { muteUser(token, user) } }) { with(MuteOneDayLabel) { invoke() } }
            TextButton({ adminAct(scope, onMsg, onReload, "已解禁") { Api.adminUnmute(token, user.id) } }) { Text("解禁") }
        }
    }
}

@Composable
private fun PostRow(post: PostItem, scope: CoroutineScope, token: String, onMsg: (String) -> Unit, onReload: () -> Unit) {
    QianlingCard(Modifier.fillMaxWidth()) {
        // Posts without a title fall back to the first 24 characters of the body.
        Text(post.title.ifEmpty { post.body.take(24) }, style = MaterialTheme.typography.titleSmall)
        Text("by ${post.author}", color = textMuted, style = MaterialTheme.typography.bodySmall)
        TextButton({ adminAct(scope, onMsg, onReload, "已删除这篇帖子") { Api.adminDeletePost(token, post.id) } }) { with(DeletePostLabel) { invoke() } }
    }
}

@Composable
private fun DbUserRow(u: Api.DbUser) { QianlingCard(Modifier.fillMaxWidth()) { UserDetails(u) } }

@Composable
private fun InviteRow(inv: Api.InviteItem, onCopy: () -> Unit) {
    QianlingCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(inv.code, style = MaterialTheme.typography.titleSmall)
                // Any usedAt above 0 marks the code as used.
                Text(inv.note.ifEmpty { "无备注" } + if (inv.usedAt > 0) " · 已用" else " · 未用", color = textMuted, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onCopy) { Text("复制", color = accent) }
        }
    }
}

/** One test build: name, size, time and notes; 安装 downloads it (picked = its code, stage = percent) and hands it to the installer. */
@Composable
private fun TestBuildRow(
    b: TestBuild, scope: CoroutineScope, token: String, msg: (String) -> Unit,
    picked: Int, onPick: (Int) -> Unit, stage: Int, onStage: (Int) -> Unit, ctx: Context,
) {
    QianlingCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("v" + b.name, style = MaterialTheme.typography.titleSmall)
                Text(fmtTestSize(b.size) + " · " + fmtTestTime(b.at), color = textMuted, style = MaterialTheme.typography.bodySmall)
                if (b.notes.isNotBlank()) Text(b.notes, color = textMuted, style = MaterialTheme.typography.bodySmall)
            }
            // Setting picked before launching disables every row's install button, since each is
            // enabled only while picked is 0, so only one download runs at a time.
            TextButton(onClick = {
                onPick(b.code); onStage(0)
                scope.launch {
                    try {
                        // The progress callback may fire on the IO thread, so wrapping onStage in
                        // scope.launch moves the state write into the screen's scope. A stage of
                        // 45 draws the bar at 0.45.
                        val f = withContext(Dispatchers.IO) { UpdateChecker.downloadTest(ctx, token, b) { p -> scope.launch { onStage(p) } } }
                        // picked is reset before install, and in the catch below, so the row
                        // leaves its downloading state and the buttons come back whether the
                        // download succeeds or fails.
                        onPick(0)
                        UpdateChecker.install(ctx, f)
                    } catch (e: Exception) { onPick(0); msg(e.message ?: "下载失败") }
                }
            }, enabled = picked == 0) { Text(if (picked == b.code) "下载中… $stage%" else "安装", color = accent) }
        }
        // Only the row whose code matches picked shows the bar.
        if (picked == b.code) LinearProgressIndicator(progress = { stage / 100f }, modifier = Modifier.fillMaxWidth())
    }
}

/** 禁言（默认 1 天）。 */
internal fun muteUser(token: String, user: User, minutes: Int = 24 * 60) = Api.adminMute(token, user.id, minutes)

/** Reloads users, then posts, into the given lists; a failure goes to [msg] and keeps the old lists. */
internal fun reloadAdminData(scope: CoroutineScope, token: String, users: MutableState<List<User>>,
                             posts: MutableState<List<PostItem>>, msg: MutableState<String>) {
    scope.launch {
        try {
            users.value = withContext(Dispatchers.IO) { fetchAdminUsers(token) }
            posts.value = withContext(Dispatchers.IO) { Api.adminPosts(token) }
        } catch (e: Exception) { msg.value = e.message ?: "加载失败" }
    }
}

/** Reloads the invite codes. */
internal fun reloadInvites(scope: CoroutineScope, token: String, invites: MutableState<List<Api.InviteItem>>, msg: MutableState<String>) {
    scope.launch {
        // A failure leaves the current list unchanged and reports into msg, replacing any earlier
        // invite message.
        try { invites.value = withContext(Dispatchers.IO) { Api.adminInvites(token) } }
        catch (e: Exception) { msg.value = e.message ?: "邀请码读不到" }
    }
}

/** Mutes a user who isn't muted (1 day), unmutes one who is. */
internal fun adminScreenToggleMute(scope: CoroutineScope, token: String, user: User, msg: MutableState<String>,
                                   users: MutableState<List<User>>, posts: MutableState<List<PostItem>>) =
    (if (user.mutedUntil > System.currentTimeMillis()) UnmuteUserAction(scope, token, user, msg, users, posts)
    else MuteUserAction(scope, token, user, msg, users, posts))()

// The server has no call to set a user's password or to delete a user (Api has none): these say so.
internal fun adminScreenSetPassword(scope: CoroutineScope, token: String, user: User, msg: MutableState<String>,
                                    users: MutableState<List<User>>, posts: MutableState<List<PostItem>>) { msg.value = "服务器没有设密码的接口" }

internal fun adminScreenDeleteUser(scope: CoroutineScope, token: String, user: User, msg: MutableState<String>,
                                   users: MutableState<List<User>>, posts: MutableState<List<PostItem>>) { msg.value = "服务器没有删用户的接口" }
