package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.PostItem
import com.dranovan.qianling.data.TestBuild
import com.dranovan.qianling.data.User
import com.dranovan.qianling.ui.components.screenPadding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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
    var users by remember { mutableStateOf<List<User>?>(null) }
    var posts by remember { mutableStateOf<List<PostItem>?>(null) }
    // One message line serves every tab. Later failures overwrite it, but nothing clears it.
    var msg by remember { mutableStateOf("") }
    // Null means the registration state is not known yet. It stays null until the request below
    // returns.
    var regOpen by remember { mutableStateOf<Boolean?>(null) }
    var dbUsers by remember { mutableStateOf<List<Api.DbUser>?>(null) }
    var testBuilds by remember { mutableStateOf<List<TestBuild>?>(null) }
    // A single picked and stage value is shared by every test build row, not kept per row.
    var buildPicked by remember { mutableStateOf(0) }
    var buildStage by remember { mutableStateOf(0) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    fun reload() {
        scope.launch {
            try {
                // Users and posts load one after the other. If the users call throws, posts is not
                // requested and the old lists stay in place. Row actions call this again through
                // onReload.
                users = withContext(Dispatchers.IO) { Api.adminUsers(token) }
                posts = withContext(Dispatchers.IO) { Api.adminPosts(token) }
            } catch (e: Exception) { msg = e.message ?: "加载失败" }
        }
    }
    LaunchedEffect(Unit) {
        reload()
        regOpen = withContext(Dispatchers.IO) { Api.registrationOpen(token) }
    }

    // 进入测试包 tab 时拉包列表；进入数据库 tab 且尚未加载时拉数据库用户列表。
    LaunchedEffect(tab) {
        // Unlike the database tab, the test build list is fetched again on every entry into this
        // tab.
        if (tab == 3) {
            try { testBuilds = withContext(Dispatchers.IO) { Api.testBuilds(token) } }
            catch (e: Throwable) { msg = e.message ?: "测试包列表拉不到" }
        }
        // The database user list is fetched only the first time this tab opens and is then kept
        // for the life of the screen. A failed fetch leaves it null, so the next visit tries
        // again.
        if (tab == 2 && dbUsers == null) {
            try { dbUsers = withContext(Dispatchers.IO) { Api.listDbUsers(token) } }
            catch (e: Throwable) { msg = e.message ?: "数据库加载失败" }
        }
    }

    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(horizontal = screenPadding().dp), verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // 顶栏：返回、tab 切换按钮和提示消息
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text("← 返回", color = T.Berry) }
                    Text("后台 · $tab", color = T.Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AdminTabBtn("用户", tab == 0) { tab = 0 }
                    AdminTabBtn("留言", tab == 1) { tab = 1 }
                    AdminTabBtn("数据库", tab == 2) { tab = 2 }
                    AdminTabBtn("测试包", tab == 3) { tab = 3 }
                }
                if (msg.isNotBlank()) Text(msg, color = T.Berry, fontSize = 12.sp)
            }
        }
        // The registration switch and logout button appear only on the users tab, above the user
        // list.
        if (tab == 0) {
            // 注册开关
            item {
                RegistrationToggle(
                    open = regOpen, scope = scope, token = token,
                    onOpen = { regOpen = it }, onMsg = { msg = it },
                )
            }
            item { LogoutSquareBtn(onLogout = onLogout) }
        }

        when (tab) {
            0 -> {
                val u = users
                // Null means still loading. Unlike the other tabs, an empty user list shows no
                // hint.
                if (u == null) item { Text("加载中…", color = T.Ink, fontSize = 12.sp) }
                else items(u) { user ->
                    UserRow(user = user, scope = scope, token = token, onMsg = { msg = it }, onReload = { reload() })
                }
            }
            1 -> {
                val p = posts
                if (p == null) item { Text("加载中…", color = T.Ink, fontSize = 12.sp) }
                else if (p.isEmpty()) item { EmptyHint() }
                else items(p) { post ->
                    PostRow(post = post, scope = scope, token = token, onMsg = { msg = it }, onReload = { reload() })
                }
            }
            2 -> {
                val list = dbUsers
                if (list == null) item { Text("加载中…", color = T.Ink, fontSize = 12.sp) }
                else if (list.isEmpty()) item { EmptyHint() }
                else items(list) { DbUserRow(it) }
            }
            else -> {
                val tb = testBuilds
                if (tb == null) item { Text("加载中…", color = T.Ink, fontSize = 12.sp) }
                else if (tb.isEmpty()) item { EmptyHint() }
                else items(tb) { b ->
                    TestBuildRow(
                        b = b, scope = scope, token = token, msg = { msg = it },
                        picked = buildPicked, onPick = { buildPicked = it },
                        stage = buildStage, onStage = { buildStage = it }, ctx = ctx,
                    )
                }
            }
        }
        item { Footer() }
    }
}

// 测试包列表用的格式化

private fun fmtTestSize(n: Long): String = when {
    // 1048576 is 1024 × 1024. For example, 1572864 bytes gives "1.5 MB".
    n >= 1024L * 1024 -> "%.1f MB".format(n / 1048576.0)
    // Integer division truncates, so 1536 bytes shows as "1 KB".
    n >= 1024 -> "${n / 1024} KB"
    else -> "$n B"
}

private fun fmtTestTime(ms: Long): String {
    // Zero or negative timestamps give an empty string.
    if (ms <= 0) return ""
    // The pattern has no year and uses the device's default time zone.
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ms))
}
