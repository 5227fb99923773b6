package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.components.ChatComposer
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMuted
import com.dranovan.qianling.workbench.BrainRunner

/** 工作台界面：标题、状态条、消息列表和输入框 */
@Composable
fun WorkbenchScreen(ctx: Context, token: String, onBack: (() -> Unit)? = null, onOpenPage: (String) -> Unit = {}) {
    val runner = remember { BrainRunner.get(ctx) }
    // Seeded synchronously so the first frame is correct before the first poll.
    val running = remember { mutableStateOf(runner.isRunning()) }
    val modelReady = remember { mutableStateOf(Prefs.modelBase(ctx).isNotBlank() && Prefs.modelKey(ctx).isNotBlank() && Prefs.modelName(ctx).isNotBlank()) }
    val msgs = remember { mutableStateOf(loadHistory(ctx)) }
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val step = remember { mutableStateOf(0) }
    // 本会话累计：跑了几轮 / 动了几步 / 烧了多少 token / 预估花了多少元
    val rounds = remember { mutableStateOf(0) }
    val steps = remember { mutableStateOf(0) }
    val tokens = remember { mutableStateOf(0) }
    val prompt = remember { mutableStateOf(0) }
    val completion = remember { mutableStateOf(0) }
    val lastCost = remember { mutableStateOf(0.0) }
    // 最近一轮花的钱，短暂高亮几秒
    val flashCost = remember { mutableStateOf<Double?>(null) }
    val peakNow = remember { mutableStateOf(isPeakNow()) }
    // 余额显示文字
    val balanceText = remember { mutableStateOf("查询中…") }
    // 插件数
    val pluginCount = remember { mutableStateOf(runner.pluginFiles().size) }
    val scope = rememberCoroutineScope()

    val list = msgs.value
    // 由消息列表生成要显示的条目
    val display = remember(list) { buildDisplay(list) }
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // 上次自动滚动的时间，用来节流：每 180ms 最多滚一次
    val lastScrollAt = remember { longArrayOf(0L) }

    // 开工作台拉一次余额
    LaunchedEffect(Unit) { refreshBalance(scope, balanceText, runner) }
    // 每 1.5 秒看一眼：在不在跑、插件数、是不是高峰段、模型配好没有
    LaunchedEffect(Unit) {
        // The loop has no exit. It stops only when the screen leaves composition and the effect's
        // coroutine is cancelled during delay.
        while (true) {
            running.value = runner.isRunning()
            pluginCount.value = runner.pluginFiles().size
            peakNow.value = isPeakNow()
            // All three model settings must be non-blank. Changes made elsewhere show up here
            // within one 1.5 s poll.
            modelReady.value = Prefs.modelBase(ctx).isNotBlank() && Prefs.modelKey(ctx).isNotBlank() && Prefs.modelName(ctx).isNotBlank()
            kotlinx.coroutines.delay(1500)
        }
    }
    // 刚花的钱高亮几秒后自动消失
    LaunchedEffect(flashCost.value) {
        // A new amount restarts the effect and its 6 s timer. Assigning an equal amount does not,
        // because the default state policy ignores equal writes.
        if (flashCost.value != null) { kotlinx.coroutines.delay(6000); flashCost.value = null }
    }
    // 消息或忙碌状态变化时：静默落盘 + 滚到底（节流，见 lastScrollAt）
    LaunchedEffect(list, busy.value) {
        // 不忙的时候才落盘
        if (!busy.value) runCatching { saveHistory(ctx, msgs.value) }
        // 节流滚动到底：上次滚动后至少隔 180ms 再滚
        val now = System.currentTimeMillis()
        // The non-empty check keeps scrollToItem from getting index -1. Because display comes from
        // remember(list), it always matches the list this effect is keyed on.
        if (now - lastScrollAt[0] > 180 && display.isNotEmpty()) {
            lastScrollAt[0] = now
            // Scroll errors are swallowed, so a failed scroll never stops the effect from saving.
            runCatching { listState.scrollToItem(display.size - 1) }
        }
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = screenPadding().dp)
    ) {
        // 标题行：返回、标题、副标题 + 清空
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (onBack != null) Text("←", color = accent, fontSize = 22.sp, modifier = Modifier.clickable { onBack() }.padding(end = 8.dp))
                    Text("工作台", color = accent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Pill("会动手", accent)
                }
                Text("你说需求，它用模型 + 工具去做 · 比聊天多一双手", color = textMuted, fontSize = 11.sp)
            }
            Text("清空", color = if (msgs.value.isEmpty()) textMuted else accent, fontSize = 12.sp,
                modifier = Modifier.clickable(enabled = msgs.value.isNotEmpty()) {
                    // The session counters for rounds, steps, tokens and cost are kept. Only
                    // messages and the note are reset, and the save effect then stores the empty
                    // list if not busy.
                    msgs.value = emptyList()
                    note.value = ""
                }.padding(6.dp))
        }

        // 状态条：在不在跑 / 模型没配 + 本会话累计：轮 · 步 · tokens，峰谷灯、余额、插件数
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 6.dp)
                .background(panelHigh, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(if (running.value) "● 在跑" else "○ 没在跑",
                color = if (running.value) accent else textMuted, fontSize = 13.sp)
            Spacer(Modifier.width(10.dp))
            // Order matters: a missing model config is shown before the not-running state, and the
            // counters only when both are fine.
            val detail = when {
                !modelReady.value -> "还没配模型：去「账号 → 服务器」填模型"
                !running.value -> "手机脑子没起来"
                else -> buildString {
                    // 本会话累计（不持久化）
                    append("工具 "); append(if (rounds.value > 0) "${rounds.value} 轮 · ${steps.value} 步" else "还没动")
                    if (tokens.value > 0) {
                        append(" · "); append(fmtTokens(tokens.value)); append(" tok")
                    }
                }
            }
            Text(detail, color = textMuted, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // 峰谷灯 + 余额（点一下刷新）
            val pk = peakNow.value
            // The cost is recomputed on every recomposition from the session's running prompt and
            // completion totals at the current peak flag. When the flag flips, the whole session
            // total is repriced, not just the next round.
            PeakLamp(pk, flashCost.value, lastCost.value, costYuan(prompt.value, completion.value, pk),
                balanceText.value) { refreshBalance(scope, balanceText, runner) }
            Spacer(Modifier.width(8.dp))
            Text("插件 ${pluginCount.value}", color = textMuted, fontSize = 10.sp)
        }

        // 提示信息
        if (note.value.isNotEmpty()) {
            Text(note.value, color = textMuted, fontSize = 11.5.sp,
                modifier = Modifier.padding(bottom = 4.dp))
        }

        LazyColumn(
            state = listState, modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The placeholder depends on display, not msgs, so it appears whenever buildDisplay
            // returns nothing.
            if (display.isEmpty()) item {
                Column(
                    Modifier.fillMaxWidth().padding(top = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("直接说你要它做什么", color = accent, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    Text("它会用模型分析 + 生成文件 + 里面工具的开关（发消息 / 点屏幕 /" +
                        " 改剪贴板…），并把关键步骤推回来", color = textMuted, fontSize = 11.sp)
                }
            }
            items(display.size) { i -> wbItem(display[i]) }
            // The step pill needs both busy and step > 0; step 0 means no step has been reported
            // yet.
            if (busy.value && step.value > 0) item { wbPill(step.value) }
        }

        val expanded = remember { mutableStateOf(false) }
        val inputValue = input.value
        ChatComposer(token, inputValue, { input.value = it }, busy.value, expanded.value, { expanded.value = it },
            hint = "让它做点什么…", box = true,
            onSend = { v -> handleSend(busy, msgs, note, input, scope, runner, ctx, rounds, steps, tokens, prompt, completion, lastCost, flashCost, step, token, onOpenPage, v) },
            onNote = { note.value = it }
        )
    }
}
