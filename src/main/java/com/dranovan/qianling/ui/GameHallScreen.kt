/*
 * Builds the entertainment hall screen. It loads the game list from the GameInstaller manifest
 * with retries, then shows it either as cards or as a local stats panel, switched by two bottom
 * tabs. Tapping a card only records the choice. The rules dialog then calls openGame, which either
 * starts GameActivity at once or, when the installed version differs from the listed one,
 * downloads on a background thread and drives the progress dialog through the shared dl state.
 * Progress updates are posted to a main-looper Handler before they touch Compose state, and each
 * finished install bumps installTick so the cards re-read their install state.
 */
package com.dranovan.qianling.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.GameActivity
import com.dranovan.qianling.game.GameInstaller
import com.dranovan.qianling.game.GameState
import com.dranovan.qianling.ui.components.SwipeBack
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.accentBlue
import com.dranovan.qianling.ui.theme.accentCyan
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMuted
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Only the id "doutang" has its own icon; any other or unknown id falls back to the generic
 * controller emoji.
 */
private fun iconOf(id: String): String = when (id) {
    "doutang" -> "🀄"
    else -> "🎮"
}

// 游戏大厅：「游戏」「数据」两个 tab；点一款弹规则说明，选人机或联机；没装过先下载，下完自动进。
@Composable
fun GameHallScreen(token: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Null means the first fetch has not finished and shows the loading text. An empty list means
    // loading ended with nothing to show.
    val games = remember { mutableStateOf<List<HallGame>?>(null) }
    // An empty string means no error; any other text shows the tap-to-retry banner above the list.
    val loadErr = remember { mutableStateOf("") }
    val chooseGame = remember { mutableStateOf<HallGame?>(null) }   // 点卡片弹的规则说明
    val dl = remember { mutableStateOf<GameState?>(null) }          // 首装下载进度 → 模态进度条
    // Holds the launch query ("mode=online" or empty) chosen before a download, so the ready
    // callback opens the game in the mode that was picked.
    val pendingQuery = remember { mutableStateOf("") }
    // Only used as the LaunchedEffect key; incrementing it cancels any running fetch and starts a
    // fresh three-attempt round.
    val retryTick = remember { mutableStateOf(0) }
    val entTab = remember { mutableStateOf(0) }                     // 0 游戏 / 1 数据
    // Remembered so the same main-thread Handler is passed to every openGame call; download
    // callbacks use it to get off the worker thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // 拉游戏列表，最多试三次；retryTick 变了就再拉一轮（点重试）。
    LaunchedEffect(retryTick.value) {
        var last = ""
        // Three attempts (i = 0, 1, 2), with waits of 1 s after the first failure and 2 s after
        // the second, and none after the last, so a full failure takes about 3 s plus request
        // time.
        for (i in 0..2) {
            try {
                // The manifest is fetched on the IO dispatcher, and the result is assigned back on
                // the effect's main-thread context.
                val mf = withContext(Dispatchers.IO) { GameInstaller.fetchManifest() }
                // A success replaces the list and clears any earlier error, so a manual retry that
                // works hides the banner.
                games.value = mf.map { HallGame(it.id, it.label, it.notes, it.totalBytes, it.version) }
                loadErr.value = ""
                return@LaunchedEffect
            } catch (e: Exception) {
                last = e.message ?: "拉不到游戏列表"
                if (i < 2) delay(1000L * (i + 1))       // 1s、2s 退避再试
            }
        }
        // The list is only replaced when nothing was loaded yet, so a failed retry keeps the games
        // from an earlier success and just adds the error banner.
        if (games.value == null) games.value = emptyList()
        loadErr.value = last
    }

    SwipeBack(onBack) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().imePadding()
                    .padding(horizontal = screenPadding().dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onBack) { Text("‹ 返回") }
                Spacer(Modifier.weight(1f))
                Text("娱乐", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f) lets the tab content take all space between the header row and the bottom
            // tab row.
            Box(Modifier.weight(1f)) {
                if (entTab.value == 0) {
                    LazyColumn(
                        Modifier.fillMaxSize().imePadding().padding(horizontal = screenPadding().dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        item { Spacer(Modifier.height(4.dp)) }
                        val gl = games.value
                        // While the list is null only the loading line is shown, so neither the
                        // error banner nor the empty-list hint can appear before the first round
                        // ends.
                        if (gl == null) {
                            item {
                                Text("打开娱乐…", color = textMuted, style = MaterialTheme.typography.bodyMedium)
                            }
                        } else {
                            if (loadErr.value.isNotEmpty()) item {
                                Column(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                        .background(Brush.horizontalGradient(listOf(accentBlue, accentCyan)))
                                        .clickable { retryTick.value += 1 }
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                ) {
                                    Text(
                                        "⚠ 游戏列表加载失败（点此重试）",
                                        color = accent, style = MaterialTheme.typography.labelMedium,
                                    )
                                    Text(
                                        loadErr.value, color = textMuted,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                            // A tap only stores the game in chooseGame, which opens the rules
                            // dialog below; nothing is downloaded or launched from the card
                            // itself.
                            items(gl) { g -> GameCard(g) { chooseGame.value = g } }
                            // 列表空时给个提示
                            if (gl.isEmpty()) item {
                                Text(
                                    "列表是空的，稍后再来看看。",
                                    color = textMuted, style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        item {
                            Text(
                                "选一局开打——弹出规则说明再显示「人机/联机」。没下载过，第一次会先下载一次，之后有网没网都能玩。",
                                color = textMuted, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                } else {
                    // The stats panel gets the loaded list, which may still be null, and also
                    // lists any game it finds only in local records.
                    GameDataPanel(games.value)
                }
            }

            // 底部 tab：🎮 游戏 / 📊 数据
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding()
                    .padding(horizontal = screenPadding().dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                EntTabCell("🎮", "游戏", entTab.value == 0, Modifier.weight(1f)) { entTab.value = 0 }
                EntTabCell("📊", "数据", entTab.value == 1, Modifier.weight(1f)) { entTab.value = 1 }
            }
        }
    }

    // 点一款游戏：弹规则说明 + 「人机」「联机」二选一。
    val chosen = chooseGame.value
    if (chosen != null) {
        // The dialog stays up only while chooseGame is non-null; every button clears it first, so
        // it closes before any launch or download starts.
        AlertDialog(
            onDismissRequest = { chooseGame.value = null },
            confirmButton = {
                TextButton(onClick = { chooseGame.value = null; openGame(ctx, dl, pendingQuery, mainHandler, chosen, online = true) }) { Text("联机") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { chooseGame.value = null }) { Text("取消") }
                    // The local mode passes online = false, which gives an empty query string; the
                    // "联机" confirm button passes online = true.
                    TextButton(onClick = { chooseGame.value = null; openGame(ctx, dl, pendingQuery, mainHandler, chosen, online = false) }) { Text("人机") }
                }
            },
            title = { Text(chosen.label) },
            text = {
                Column {
                    Text(if (chosen.notes.isNotBlank()) chosen.notes else "选个玩法", color = textMuted, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    Text("人机：自己跟两个 AI 打，随时能开。")
                    Text("联机：开个房间等人，或者进别人的房间。")
                }
            },
        )
    }

    // 首装下载进度弹窗
    val st = dl.value
    // While dl holds a state, the download dialog is shown on top of the hall.
    if (st != null) {
        // During "downloading", cancel and outside taps do nothing. After an "error" state, either
        // one clears dl and closes the dialog.
        GameDownloadDialog(st, onCancel = { if (st.state != "downloading") dl.value = null })    // 下载中不给关
    }
}

/**
 * Shows download progress or a failure message for one GameState. The state string picks the
 * layout: "error" shows the message and a close button, and any other value shows the size line
 * and a progress bar.
 */
@Composable
private fun GameDownloadDialog(st: GameState, onCancel: () -> Unit) {
    // The fraction is clamped to 0..1 and is 0 when the total is still unknown. For example, 512
    // of 2048 bytes gives 0.25.
    val pct = if (st.total > 0) (st.bytes.toFloat() / st.total).coerceIn(0f, 1f) else 0f
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onCancel) {
                Text(if (st.state == "error") "关闭" else "取消")
            }
        },
        title = { Text(if (st.state == "error") "没下成" else "正在下载") },
        text = {
            Column {
                if (st.state == "error") {
                    // An error with a blank message falls back to a generic check-your-network
                    // text.
                    Text(if (st.error.isBlank()) "下载失败，检查下网络再试" else st.error)
                    Spacer(Modifier.height(6.dp))
                    Text("下好一次以后就能离线玩。", color = textMuted, style = MaterialTheme.typography.bodySmall)
                } else {
                    Text("第一次玩要先下载一次（${fmtGameSize(st.total)}），下好以后不用再下，离线也能玩。")
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(progress = { pct }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    Text("${fmtGameSize(st.bytes)} / ${fmtGameSize(st.total)}", color = textMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
    )
}

/**
 * Sizes are binary (1 KB = 1024 B). For example, 1,572,864 gives "1.5 MB", 2048 gives "2 KB" (KB
 * drops the remainder), and 1000 gives "1000 B".
 */
private fun fmtGameSize(n: Long): String = when {
    n >= 1 shl 20 -> String.format("%.1f MB", n / (1 shl 20).toDouble())
    n >= 1 shl 10 -> "${n shr 10} KB"
    else -> "$n B"
}

// 底部 tab 格子：选中时高亮。
@Composable
private fun EntTabCell(emoji: String, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The caller passes a weighted modifier, so the two cells split the row width evenly.
    Box(
        modifier.height(44.dp).clip(RoundedCornerShape(18.dp))
            .background(if (selected) accent.copy(alpha = 0.16f) else panelHigh)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, fontSize = 15.sp)
            Spacer(Modifier.width(6.dp))
            Text(label, color = if (selected) accent else textMuted, fontSize = 14.sp)
        }
    }
}

// 数据页：每款游戏的对战场数 / 累计时长 / 最近一次，存在本地 game_stats 里。
@Composable
private fun GameDataPanel(games: List<HallGame>?) {
    val ctx = LocalContext.current
    // Remembered so the preferences lookup runs once per composition of the panel, not on every
    // recomposition.
    val prefs = remember { ctx.getSharedPreferences("game_stats", Context.MODE_PRIVATE) }
    val dateFmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA) }
    // Builds rows of (label, count to total milliseconds, last-played epoch milliseconds) from
    // preference keys named count_, total_ and last_ followed by the game label.
    val statRows = remember(games) {      // games 变了或重新进入数据页时重算
        val all = prefs.all
        // The insertion-ordered set drops duplicates, so a listed game that also has local records
        // appears once.
        val ids = LinkedHashSet<String>()
        for (g in games ?: emptyList()) ids.add(g.label)            // 列表里的游戏名
        // Games with a count_ key but no longer in the list still get a row, keyed by whatever
        // label was stored.
        for (k in all.keys) if (k.startsWith("count_")) ids.add(k.removePrefix("count_"))  // 本地有记录的
        ids.mapNotNull { label ->
            val total = (all["total_$label"] as? Long) ?: 0L
            // The as? casts give 0 when a key is missing or holds another type, such as a count
            // stored as Long.
            val count = (all["count_$label"] as? Int) ?: 0
            val last  = (all["last_$label"] as? Long) ?: 0L
            // A label with zero plays and zero time is skipped, so listed games that were never
            // played produce no row.
            if (count == 0 && total == 0L) null else Triple(label, count to total, last)
        }.sortedByDescending { it.third }                           // 最近玩过的排前
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = screenPadding().dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Spacer(Modifier.height(4.dp)) }
        // With no rows, a single hint replaces the cards.
        if (statRows.isEmpty()) {
            item { Text("还没玩过——选一款去对战，这里就有数据。", color = textMuted, style = MaterialTheme.typography.bodyMedium) }
        } else {
            items(statRows) { (label, countTotal, ts) ->
                val (count, total) = countTotal
                QianlingCard(Modifier.fillMaxWidth()) {
                    Text(label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("$count 场", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = accent)
                        Spacer(Modifier.width(8.dp))
                        Text("对战", color = textMuted, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.weight(1f))
                        Text("累计 ${fmtDuration(total)}", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(4.dp))
                    // A row with a count but no last_ key shows the epoch date, because ts falls
                    // back to 0.
                    Text("最近 ${dateFmt.format(java.util.Date(ts))}", color = textMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        item {
            Text("数据保存在这台手机上，清应用数据会一起清掉。", color = textMuted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Whole minutes only, truncated. For example, 7,500,000 ms is 125 minutes and shows "2 小时 5 分钟",
 * while 59 minutes stays "59 分钟".
 */
private fun fmtDuration(ms: Long): String {
    val tm = ms / 60000                    // 分钟
    return if (tm < 60) "$tm 分钟" else "${tm / 60} 小时 ${tm % 60} 分钟"
}

// Bumped after each finished install, so the cards read their install state again.
private val installTick = mutableIntStateOf(0)

/**
 * Draws one game row with its icon, name, first line of notes, and a "开玩"/"下载" hint. The hint is
 * true only when the installed version equals the listed version.
 */
@Composable
internal fun GameCard(g: HallGame, onPlay: () -> Unit) {
    val ctx = LocalContext.current
    // 已装过直接开；没装过（或服务器上有新版本）点了要先下载
    val installed = remember(g.id, g.version, installTick.intValue) { GameInstaller.installedVersion(ctx, g.id) == g.version }
    // The whole card is the click target, and onPlay is whatever the hall passes in.
    QianlingCard(Modifier.fillMaxWidth().clickable(onClick = onPlay)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // 渐变底的图标
            Box(
                Modifier.size(46.dp).clip(RoundedCornerShape(14.dp))
                    .background(Brush.horizontalGradient(listOf(accentBlue, accentCyan))),
                contentAlignment = Alignment.Center,
            ) { Text(iconOf(g.id), fontSize = 22.sp) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(g.label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (g.notes.isNotBlank()) Text(g.notes, color = textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(if (installed) "开玩" else "下载", color = accent, style = MaterialTheme.typography.labelMedium)
                // Not installed shows the download size from the manifest's total bytes; installed
                // shows a ready label instead.
                Text(if (installed) "已装好" else fmtGameSize(g.size), color = textMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// 点游戏入口：
// · 已装好 → 直接开；联机时入口带上 mode=online。
// · 没装过 → 先下载一次（进度条），装好后自动进。
internal fun openGame(ctx: Context, dl: MutableState<GameState?>, pendingQuery: MutableState<String>, h: Handler, g: HallGame, online: Boolean) {
    // The query is computed before the install check so the same mode string serves both the
    // direct launch and the launch after download.
    val query = if (online) "mode=online" else ""
    // An older installed version counts as not installed, so the newer pack is downloaded over it.
    val url = if (GameInstaller.installedVersion(ctx, g.id) == g.version) GameInstaller.entryUrl(ctx, g.id, query) else null
    // A non-null entry URL is taken to mean the game is installed at the listed version, so it
    // launches with no download.
    if (url != null) {
        // The entry URL and display name travel to GameActivity as the "url" and "name" extras.
        ctx.startActivity(Intent(ctx, GameActivity::class.java).putExtra("url", url).putExtra("name", g.label))
        return
    }
    // A second tap while a download is running returns quietly, so only one download thread and
    // one pending query exist at a time.
    if (dl.value?.state == "downloading") return          // 别重入
    pendingQuery.value = query
    // Setting the downloading state before the thread starts shows the progress dialog at once and
    // arms the guard above.
    dl.value = GameState("downloading", "", 0L, 0L)
    // Network and install work run on a plain background thread. From here on, dl is only written
    // through h.post.
    thread {
        try {
            // 再拉一次清单找这款游戏
            val entry = GameInstaller.fetchManifest().firstOrNull { it.id == g.id }
                ?: throw Exception("服务器上还没有这个游戏")
            // Each progress GameState reported by install is posted to the main thread, in the
            // order it was reported.
            GameInstaller.install(ctx, entry, { st: GameState ->
                h.post {
                    dl.value = st
                    if (st.state == "ready") {
                        // The URL is looked up again after install, using the query stored when
                        // the download began.
                        val u = GameInstaller.entryUrl(ctx, g.id, pendingQuery.value)
                        // Clearing dl before launching closes the progress dialog, so it is gone
                        // when the player returns to the hall.
                        dl.value = null
                        // Bumping the shared tick invalidates each GameCard's remembered install
                        // check, so a card flips from "下载" to "开玩".
                        installTick.intValue += 1
                        // If no entry URL is available even after "ready", the dialog still closes
                        // but no game starts.
                        if (u != null) ctx.startActivity(Intent(ctx, GameActivity::class.java).putExtra("url", u).putExtra("name", g.label))
                    }
                }
            })
        } catch (e: Exception) {
            // Manifest or install failures, including the game missing from the fresh manifest,
            // end in an "error" state, which makes the dialog closable.
            h.post { dl.value = GameState("error", "", 0L, 0L, e.message ?: "下载失败") }
        }
    }
}
