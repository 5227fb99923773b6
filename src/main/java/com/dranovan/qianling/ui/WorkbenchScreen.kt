/*
 * Drives a chat-style workbench: the user's request goes to a language model through BrainRunner,
 * the model may ask for tools, and each tool result is fed back until the model answers or the
 * round limit is reached. The screen owns the shared Compose state cells (message list, input,
 * busy flag, round, token and cost counters) and hands them to handleSend, which passes text on to
 * send; the loop running there writes progress back into the same cells. The screen then
 * re-renders from those cells. Messages flow one way: send appends or replaces entries in msgs,
 * buildDisplay folds consecutive think/tool entries into collapsible groups, and the LazyColumn
 * draws the result. History is saved to a JSON file in the app's files directory whenever the list
 * changes while no run is busy, and reloaded on the next open. A local weekday clock decides peak
 * or off-peak rates, which feed both the per-round cost estimate and the lamp in the status bar.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.dranovan.qianling.workbench.WorkbenchTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dranovan.qianling.ui.components.parseMedia
import com.dranovan.qianling.ui.theme.textMain
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.clip
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.RemoteImage
import androidx.compose.material3.MaterialTheme
import com.dranovan.qianling.ui.theme.Accent
import com.dranovan.qianling.ui.theme.PanelHigh
import com.dranovan.qianling.ui.theme.TextMain
import com.dranovan.qianling.ui.theme.TextMuted
import java.io.File
import androidx.compose.foundation.layout.size
import kotlin.text.padStart
import kotlin.text.trimEnd

/** 工作台界面：标题、状态条、消息列表和输入框 */
@Composable
fun WorkbenchScreen(ctx: Context, token: String, onBack: (() -> Unit)? = null, onOpenPage: (String) -> Unit = {}) {
    // remember keeps the same runner for as long as this screen stays in composition, so the poll
    // loop and send always talk to one instance.
    val runner = remember { BrainRunner.get(ctx) }
    // Only a starting snapshot; the 1.5 s poll loop below keeps it current.
    val running = remember { mutableStateOf(runner.isRunning) }
    // Ready only when base URL, key and model name are all non-blank; one blank pref shows the
    // setup hint instead of the counters.
    val modelReady = remember { mutableStateOf(Prefs.modelBase(ctx).isNotBlank() && Prefs.modelKey(ctx).isNotBlank() && Prefs.modelName(ctx).isNotBlank()) }
    // loadHistory runs once, on first composition; a missing or unreadable file gives an empty
    // list rather than an error.
    val msgs = remember { mutableStateOf(loadHistory(ctx)) }
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    // One-based round number of the run in progress, shown by the thinking row; send sets it back
    // to 0 when the loop ends, which hides that row.
    val step = remember { mutableStateOf(0) }
    // 本会话累计：跑了几轮 / 动了几步 / 烧了多少 token / 预估花了多少元
    val rounds = remember { mutableStateOf(0) }
    // send resets steps, tokens, prompt, completion and lastCost to zero when each run starts, so
    // these show the latest run rather than a running total.
    val steps = remember { mutableStateOf(0) }
    val tokens = remember { mutableStateOf(0) }
    val prompt = remember { mutableStateOf(0) }
    val completion = remember { mutableStateOf(0) }
    // Cost of the most recent round that reported split prompt/completion usage, priced at the
    // peak state of that moment.
    val lastCost = remember { mutableStateOf(0.0) }
    // 最近一轮花的钱，短暂高亮几秒
    val flashCost = remember { mutableStateOf<Double?>(null) }
    // Refreshed by the poll loop, so the lamp can lag a switchover by up to 1.5 s.
    val peakNow = remember { mutableStateOf(isPeakNow()) }
    // 余额显示文字
    val balanceText = remember { mutableStateOf("查询中…") }
    // 插件数
    val pluginCount = remember { mutableStateOf(runner.pluginFiles().size) }
    val scope = rememberCoroutineScope()

    // Reading msgs.value here makes the list instance the key for both the display cache and the
    // save/scroll effect; send always assigns a new list, so every change yields a new key.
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
        // Loops until the screen leaves composition; the effect is cancelled at the delay, so no
        // separate stop flag is needed.
        while (true) {
            running.value = runner.isRunning
            pluginCount.value = runner.pluginFiles().size
            peakNow.value = isPeakNow()
            modelReady.value = Prefs.modelBase(ctx).isNotBlank() && Prefs.modelKey(ctx).isNotBlank() && Prefs.modelName(ctx).isNotBlank()
            kotlinx.coroutines.delay(1500)
        }
    }
    // 刚花的钱高亮几秒后自动消失
    LaunchedEffect(flashCost.value) {
        // Keyed on the value, so a newer cost restarts the 6 s timer; setting null restarts the
        // effect once more, and that pass does nothing.
        if (flashCost.value != null) { kotlinx.coroutines.delay(6000); flashCost.value = null }
    }
    // 消息或忙碌状态变化时：静默落盘 + 滚到底（节流，见 lastScrollAt）
    LaunchedEffect(list, busy.value) {
        // 不忙的时候才落盘
        if (!busy.value) runCatching { saveHistory(ctx, msgs.value) }
        // 节流滚动到底：上次滚动后至少隔 180ms 再滚
        val now = System.currentTimeMillis()
        // Inside the 180 ms window the scroll waits out the rest of it; a newer change restarts the
        // effect and so the wait, and the last change always scrolls.
        if (now - lastScrollAt[0] <= 180) kotlinx.coroutines.delay(181 - (now - lastScrollAt[0]))
        // Skips scrolling when there is nothing to show, which would otherwise ask for index -1.
        if (display.isNotEmpty()) {
            lastScrollAt[0] = System.currentTimeMillis()
            // Targets the last grouped entry; the thinking row, which comes after it while busy,
            // is not the scroll target.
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
            // weight(1f) lets the title column take the free width, pushing the three action links
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The back arrow only exists when the caller supplies onBack.
                    if (onBack != null) Text("←", color = accent, fontSize = 22.sp, modifier = Modifier.clickable { onBack() }.padding(end = 8.dp))
                    Text("工作台", color = accent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Pill("会动手", accent)
                }
                Text("你说需求，它用模型 + 工具去做 · 比聊天多一双手", color = textMuted, fontSize = 11.sp)
            }
            // The page keys "kernel", "platform" and "plugins" are handed to onOpenPage and
            // resolved by the caller.
            Text("插件开关", color = accent, fontSize = 12.sp, modifier = Modifier.clickable { onOpenPage("kernel") }.padding(6.dp))
            Text("开放平台", color = accent, fontSize = 12.sp, modifier = Modifier.clickable { onOpenPage("platform") }.padding(6.dp))
            // Greyed and not clickable while the list is empty.
            Text("清空", color = if (msgs.value.isEmpty()) textMuted else accent, fontSize = 12.sp,
                modifier = Modifier.clickable(enabled = msgs.value.isNotEmpty()) {
                    // Replacing the list re-keys the save effect, so when no run is busy the empty
                    // list is written to the history file as well.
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
            // Checks run in order: missing model config wins over a stopped runner, and counters
            // only show when both are fine.
            val detail = when {
                !modelReady.value -> "还没配模型：去「账号 → 服务器」填模型"
                !running.value -> "手机脑子没起来"
                else -> buildString {
                    // 本会话累计（不持久化）
                    append("工具 "); append(if (rounds.value > 0) "${rounds.value} 轮 · ${steps.value} 步" else "还没动")
                    // Tokens appear once non-zero; fmtTokens turns 12345 into "12.3k".
                    if (tokens.value > 0) {
                        append(" · "); append(fmtTokens(tokens.value)); append(" tok")
                    }
                }
            }
            Text(detail, color = textMuted, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // 峰谷灯 + 余额（点一下刷新）
            val pk = peakNow.value
            // The session figure reprices all accumulated tokens at the current peak state, while
            // lastCost was priced when its round finished, so the two can use different rates.
            PeakLamp(pk, flashCost.value, lastCost.value, costYuan(prompt.value, completion.value, pk),
                balanceText.value) { refreshBalance(scope, balanceText, runner) }
            Spacer(Modifier.width(8.dp))
            // Tapping the plugin count opens the "plugins" page through onOpenPage.
            Text("插件 ${pluginCount.value}", color = textMuted, fontSize = 10.sp, modifier = Modifier.clickable { onOpenPage("plugins") })
        }

        // 提示信息
        if (note.value.isNotEmpty()) {
            Text(note.value, color = textMuted, fontSize = 11.5.sp,
                modifier = Modifier.padding(bottom = 4.dp))
        }

        // weight(1f) makes the list take all height left between the status bar and the composer.
        LazyColumn(
            state = listState, modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The usage hint is the only item when there are no entries to show.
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
            // One lazy item per display entry; WorkbenchItemsContent(display) yields a function
            // that is invoked with the item scope and the index.
            items(display.size) { i -> WorkbenchItemsContent(display)(this, i) }
            // Shown only while a run is busy and the loop has set a round; before the first round
            // and after the run it stays hidden.
            if (busy.value && step.value > 0) item { ThinkingItemContent(step)(this) }
        }

        val expanded = remember { mutableStateOf(false) }
        // fileOnly plus the shared state cells: every send goes through handleSend, and composer
        // errors land in the note line.
        ChatComposer(token, input.value, { input.value = it }, busy.value, expanded.value, { expanded.value = it },
            placeholder = "让它做点什么…", fileOnly = true,
            onSendText = { v -> handleSend(busy, msgs, note, input, scope, runner, ctx, rounds, steps, tokens, prompt, completion, lastCost, flashCost, step, token, onOpenPage, v) },
            onError = { note.value = it }
        )
    }
}

/** The agent loop behind the workbench's send: the screen's states come in, the run reports into them. */
private fun send(
    scope: CoroutineScope, input: MutableState<String>, busy: MutableState<Boolean>, note: MutableState<String>,
    msgs: MutableState<List<WbMsg>>, runner: BrainRunner, context: Context,
    rounds: MutableState<Int>, steps: MutableState<Int>, tokens: MutableState<Int>,
    prompt: MutableState<Int>, completion: MutableState<Int>,
    lastCostState: MutableState<Double>, flashCostState: MutableState<Double?>,
    step: MutableState<Int>,   // 大模型在跑第几轮
    token: String, onOpenPage: (String) -> Unit,
) {
    // Delegated vars let the loop below write counters as plain variables while still updating the
    // screen's state cells.
    var roundsUsed by rounds
    var stepsUsed by steps
    var tokensUsed by tokens
    var promptUsed by prompt
    var completionUsed by completion
    var lastCost by lastCostState   // 这一轮花了多少钱
    var flashCost by flashCostState

    // 发出输入框里的话：跑几轮模型和工具调用，最后补上回复或总结。
    fun send() {
        // The busy check, together with busy being set before the coroutine starts, keeps at most
        // one run active per screen.
        val text = input.value.trim()
        if (text.isEmpty() || busy.value) return
        input.value = ""
        note.value = ""
        // The user entry becomes the last list item; the history replay below drops it with
        // dropLast(1) and appends the text itself at the end, so it is not sent twice.
        msgs.value = msgs.value + WbMsg(true, text)
        busy.value = true

        // Launched in the screen's composition scope, so leaving the screen cancels the run at its
        // next suspension point.
        scope.launch {
            // 大脑没在跑就先拉起来；起不来就明说。
            if (!runner.isRunning) {
                // Start failures are swallowed; the second isRunning check decides whether to go
                // on.
                runCatching { withContext(Dispatchers.IO) { runner.start() } }
            }
            if (!runner.isRunning) {
                busy.value = false
                msgs.value = msgs.value + WbMsg(
                    mine = false,
                    text = "手机脑子没起来，等一下再试一次呀。",
                    failed = true
                )
                return@launch
            }

            // Rebuilt from scratch on each send: system prompt first, then the replayed history,
            // then the new request.
            val messages = JSONArray()
            messages.put(
                JSONObject().put("role", "system")
                    .put("content", buildSystemPrompt(context))
            )
            // 接着之前的对话继续。推理和流式草稿不喂给模型；
            // 工具步骤攒起来折成一段文字接进去。
            var pendingTools = mutableListOf<String>()
            // Collapses consecutive tool entries into one assistant message, each entry as
            // "name：text" with the text cut to 400 chars; the list is then replaced so the next
            // batch starts empty.
            fun flushTools() {
                if (pendingTools.isEmpty()) return
                messages.put(JSONObject().put("role", "assistant")
                    .put("content", "（上一轮我用工具做了这些）\n" + pendingTools.joinToString("\n")))
                pendingTools = mutableListOf()
            }
            // Entries with blank text, such as image entries, are skipped; file entries ("📎 name")
            // go to the model as ordinary user text.
            msgs.value.dropLast(1).forEach { m ->
                when (m.kind) {
                    "think", "stream" -> {}      // 推理和流式草稿都不喂
                    "tool" -> pendingTools.add("${m.toolName}：${m.text.take(400)}")
                    else -> if (m.text.isNotBlank()) {
                        flushTools()
                        messages.put(JSONObject()
                            .put("role", if (m.mine) "user" else "assistant")
                            .put("content", m.text))
                    }
                }
            }
            // A trailing run of tool entries has no later text entry to flush it, so it is flushed
            // here.
            flushTools()
            // Keeps the system prompt plus the newest 30 history messages; with 40 history
            // messages (41 total), entries 1–10 are removed, and adding the new request brings the
            // array to 32.
            while (messages.length() > 31) messages.remove(1)   // 留住开头的系统提示，只丢最老的一段
            messages.put(JSONObject().put("role", "user").put("content", text))
            // One name per executed call, duplicates kept; it feeds the summary fallback, the
            // summary bubble's tool header and the plugin note.
            val executed = mutableListOf<String>()
            roundsUsed = 0; stepsUsed = 0; tokensUsed = 0
            promptUsed = 0; completionUsed = 0; lastCost = 0.0; flashCost = null
            var replied = ""
            var answered = false
            var failure: String? = null
            var round = 0

            // Each round is one model request plus every tool call it asks for; after MAX_ROUNDS
            // the loop ends with answered still false.
            while (round < MAX_ROUNDS) {
                step.value = round + 1
                roundsUsed = round + 1

                // 先走流式，回复边出边显示在屏上。
                val payload = JSONObject()
                    .put("fishId", "workbench")
                    .put("messages", messages)
                    .put("tools", WorkbenchTools.specs())
                    .put("maxTokens", 4000)
                    .put("temperature", 0.8)
                    .put("apiUrl", Prefs.modelBase(context))
                    .put("apiKey", Prefs.modelKey(context))
                    .put("model", Prefs.modelName(context))
                val streamed = StringBuilder()
                val reasoned = StringBuilder()
                // The stream callback runs on the IO dispatcher and rewrites msgs there: the first
                // piece appends a "stream" entry, later pieces replace that entry's text with the
                // full text so far.
                val sr = withContext(Dispatchers.IO) {
                    runCatching {
                        runner.requestReplyStream(payload,
                            onReasoning = { piece -> reasoned.append(piece) }
                        ) { piece ->
                            streamed.append(piece)
                            val live = streamed.toString()
                            val cur = msgs.value
                            msgs.value = if (cur.lastOrNull()?.kind == "stream") {
                                cur.mapIndexed { i, m -> if (i == cur.lastIndex) m.copy(text = live) else m }
                            } else cur + WbMsg(false, live, kind = "stream")
                        }
                    }
                }
                // The whole request is retried without streaming when the stream threw, returned
                // ok=false, or returned neither text nor tool calls; a missing "ok" counts as
                // success here.
                var reply = sr.getOrNull()
                if (reply == null || (!reply.optBoolean("ok", true)
                        || (reply.optString("text").isBlank() && (reply.optJSONArray("toolCalls")?.length() ?: 0) == 0))) {
                    // 流式没拿到东西，就照旧整段再请求一次。
                    msgs.value = msgs.value.filterNot { it.kind == "stream" }
                    // The non-streaming reply must carry ok=true, because the check below reads
                    // "ok" with a false default; its rawMessage reasoning_content is then added to
                    // the reasoning text.
                    val r = withContext(Dispatchers.IO) {
                        runCatching { runner.requestReply(payload) }
                    }
                    reply = r.getOrNull()
                    if (reply == null) {
                        // Reports the streaming error first and the retry's error only when the
                        // stream had none.
                        failure = "调不动手机脑子：" + (sr.exceptionOrNull()?.message
                            ?: r.exceptionOrNull()?.message ?: "?")
                        break
                    }
                    if (!reply.optBoolean("ok")) {
                        failure = "没算出来：" + reply.optString("error")
                        break
                    }
                    // 非流式也把接口带回的 reasoning_content 记下来
                    reasoned.append(reply.optJSONObject("rawMessage")
                        ?.optString("reasoning_content").orEmpty())
                }
                reply.optJSONObject("usage")?.let { usage ->
                    val pt = usage.optInt("prompt_tokens")
                    // Cost is only estimated when split counts exist; a usage object holding only
                    // a total adds to tokens but not to cost.
                    val ct = usage.optInt("completion_tokens")
                    if (pt <= 0 && ct <= 0) {
                        tokensUsed += usageTokens(usage)   // 没有 prompt/completion 分项时按总数算
                    } else {
                        promptUsed += pt; completionUsed += ct
                        tokensUsed += pt + ct
                        // Example: 10000 prompt and 2000 completion tokens off-peak cost (10000×1
                        // + 2000×4)/1e6 = 0.018; at peak, 0.036.
                        lastCost = costYuan(pt, ct, isPeakNow())
                        // A positive cost is flashed on the lamp, and the 6 s effect clears it
                        // again.
                        if (lastCost > 0) flashCost = lastCost
                    }
                }
                // 推理内容记成一条 think 消息（截前 800 字），放在流式草稿前面，草稿好换成定稿。
                if (reasoned.isNotBlank()) {
                    // The think entry is placed before any stream entries, so the draft stays last
                    // and the reply step can still swap it in place.
                    msgs.value = msgs.value.filterNot { it.kind == "stream" } + WbMsg(false, reasoned.toString().take(800),
                        kind = "think") + msgs.value.filter { it.kind == "stream" }
                }

                val calls = reply.optJSONArray("toolCalls")
                val text = reply.optString("text")
                // A reply without tool calls ends the run, even when its text is blank.
                if (calls == null || calls.length() == 0) {
                    // 没有工具调用就是回复：把流式草稿换成定稿，定稿是空的就去掉草稿。
                    val cuts = msgs.value.toMutableList()
                    // A trailing draft becomes the final text entry, or is removed when the final
                    // text is blank so no empty bubble stays behind.
                    if (cuts.lastOrNull()?.kind == "stream") {
                        if (text.isNotBlank()) {
                            cuts[cuts.lastIndex] = WbMsg(false, text, kind = "text")
                            msgs.value = cuts
                        } else {
                            msgs.value = cuts.dropLast(1)
                        }
                    } else if (text.isNotBlank()) {
                        msgs.value = msgs.value + WbMsg(false, text, kind = "text")
                    }
                    // A blank final text leaves answered false, which sends the run to the summary
                    // or failure branch below.
                    answered = text.isNotBlank()
                    replied = text
                    break
                }

                // 要调工具了，先撤掉流式草稿。
                msgs.value = msgs.value.filterNot { it.kind == "stream" }

                // 把这一轮原样记回对话（assistant 带 tool_calls），再用结果补上，下一轮接着想
                val assistant = JSONObject().put("role", "assistant").put("content", text)
                // Echoes the round as an assistant message carrying tool_calls in function form,
                // with arguments serialized as a JSON string ("{}" when absent), so each following
                // tool message has a call id to match.
                val tcs = JSONArray()
                for (i in 0 until calls.length()) {
                    val c = calls.getJSONObject(i)
                    tcs.put(JSONObject().put("id", c.optString("id")).put("type", "function")
                        .put("function", JSONObject().put("name", c.optString("name"))
                            .put("arguments", c.optJSONObject("args")?.toString() ?: "{}")))
                }
                assistant.put("tool_calls", tcs)
                messages.put(assistant)

                // Calls run one after another; each result goes back as a "tool" message with its
                // call id, and the next round sees all of them.
                for (i in 0 until calls.length()) {
                    val call = calls.getJSONObject(i)
                    val name = call.optString("name")
                    val callId = call.optString("id")
                    val args = call.optJSONObject("args") ?: JSONObject()
                    executed.add(name)
                    stepsUsed++
                    // 先把这一步摆到屏上（pending），干完再把结果换进去。
                    val toolIdx = msgs.value.size
                    msgs.value = msgs.value + WbMsg(false, args.toString().take(300),
                        kind = "tool", toolName = name, running = true)
                    val result = withContext(Dispatchers.IO) { RunToolCall(context, token, runner, name, args, onOpenPage)() }
                    msgs.value = msgs.value.toMutableList().also {
                        // The screen shows at most 4000 chars of the result, while the model
                        // receives the full result below.
                        if (toolIdx < it.size) it[toolIdx] = WbMsg(false, result.take(4000), kind = "tool", toolName = name, running = false)
                    }
                    messages.put(JSONObject().put("role", "tool").put("tool_call_id", callId).put("content", result))
                }
                // Incremented only after all of this round's tool calls finish.
                round++
            }

            // Hides the thinking row before the closing message is added.
            step.value = 0       // 这时候没在跑了
            if (failure != null) {
                msgs.value = msgs.value + WbMsg(false, failure, failed = true)
            } else if (!answered) {
                // 没拿到回复：干过活就让它补一句总结，否则明说没算出来。
                if (replied.isNotBlank() || executed.isNotEmpty()) {
                    // Asks for a short wrap-up without tools; the request goes to requestSummary
                    // together with the whole conversation built so far.
                    messages.put(JSONObject().put("role", "user")
                        .put("content", "（系统）请用一两句话给用户总结一下你刚才做了什么、结果怎样。不要调用工具。"))
                    val summary = withContext(Dispatchers.IO) {
                        runCatching { runner.requestSummary(messages, "workbench", context) }
                    }.getOrNull()
                    // Example: executed [read_file, read_file, write_file] gives
                    // "已执行：read_file、write_file（它没给总结，可以再问一句）".
                    val fallback = "已执行：" + executed.distinct().joinToString("、") + "（它没给总结，可以再问一句）"
                    val got = (summary?.optString("text") ?: "").ifBlank { fallback }
                    // Attaching executed lets AiBubble list the tools used in its header.
                    msgs.value = msgs.value + WbMsg(false, got, tools = executed)
                } else {
                    msgs.value = msgs.value + WbMsg(false, "（这次没算出来，再问它一次试试）", failed = true)
                }
            }
            // Cleared only after the closing entry is added; the busy change re-keys the save
            // effect, which now writes the finished history.
            busy.value = false
            // Either plugin tool, called at any point in the run, triggers the note.
            if (executed.any { it == "install_plugin" || it == "remove_plugin" }) {
                note.value = "插件改好了，下次执行时生效"
            }
        }

    }
    // The outer function only binds the state cells; each call runs exactly one send.
    send()
}

// Handles one outgoing message: media markers are only recorded locally, anything else goes to send().
private fun handleSend(
    busy: MutableState<Boolean>,
    messages: MutableState<List<WbMsg>>,
    hint: MutableState<String>,
    input: MutableState<String>,
    scope: CoroutineScope,
    runner: BrainRunner,
    context: Context,
    rounds: MutableState<Int>,
    steps: MutableState<Int>,
    tokens: MutableState<Int>,
    prompt: MutableState<Int>,
    completion: MutableState<Int>,
    lastCost: MutableState<Double>,
    flashCost: MutableState<Double?>,
    step: MutableState<Int>,
    token: String,
    onOpenPage: (String) -> Unit,
    text: String
) {
                        // Blank text and sends during a busy run are dropped without any feedback.
                        if (text.isBlank()) return
                        if (busy.value) return
                        // 本地占位用的 URL 或文件名，直接拦下，不发给脑子
                        val media = parseMedia(text)
                        // A media marker never reaches the model; only a local entry is recorded.
                        if (media != null) {
                            // The shown name is the last path segment, so "dir/b.png" becomes
                            // "b.png".
                            val name = media.url.substringAfterLast('/')
                            if (media.file) {
                                // The file entry has non-blank text, so later sends replay it to
                                // the model as user text.
                                messages.value = messages.value + WbMsg(true, "📎 $name", fileName = name)
                                hint.value = "附件传好了"
                            } else {
                                // An image entry has empty text; only media marks it as a
                                // picture.
                                messages.value = messages.value + WbMsg(true, "", media = media.url)
                                hint.value = "图片传好了 · 想让它看图就接着说"
                            }
                            return
                        }
                        // send reads and trims input.value rather than taking a text argument, so
                        // the text is put there first.
                        input.value = text
                        send(
                            scope, input, busy, hint, messages, runner, context,
                            rounds, steps, tokens, prompt, completion,
                            lastCost, flashCost, step, token, onOpenPage
                        )
                    }

@Composable
private fun Pill(label: String, color: Color) {
    // A capsule tinted with the label colour at 14% alpha behind text in that colour.
    Box(
        Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Text(label, color = color, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun WorkbenchEmptyHint(title: String, hintText: String) {
    // A left-aligned title and a muted hint below it.
    Column(
        Modifier.fillMaxWidth().padding(top = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        Text(hintText, color = textMuted, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

// Chat bubble for the user's own workbench message: media or text in the bubble,
// the optional file name below it, and the avatar on the right.
@Composable internal fun MyBubble(msg: WbMsg) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = Alignment.End) {
            // Corners are topStart, topEnd, bottomEnd, bottomStart, so the sharp 4 dp corner
            // points up toward the avatar on the right.
            Box(Modifier.clip(RoundedCornerShape(16.dp, 4.dp, 16.dp, 16.dp)).background(accent).padding(horizontal = 12.dp, vertical = 8.dp),
                  contentAlignment = Alignment.TopStart) {
                    // An image URL takes the place of the text, so image entries (empty text)
                    // still show something.
                    if (!msg.media.isNullOrBlank()) {
                        RemoteImage(url = msg.media, height = 180.dp)
                      } else {
                          Text(msg.text, color = Color.White, fontSize = 15.sp, lineHeight = 22.sp)
                    }
            }
            // The file name line is shown only for attachment entries.
            if (msg.fileName.isNotBlank()) Text(msg.fileName, color = textMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp))
        }
        Spacer(Modifier.width(8.dp))
        AvatarImage(avatar = "", size = 38.dp, fallback = "🐟")
    }
}

// Chat bubble for an AI reply: its avatar, a small header line with the tools it used,
// and the message text.
@Composable
internal fun AiBubble(msg: WbMsg) {
    // The avatar is on the left, mirroring MyBubble.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        AvatarImage("", 38.dp, "\uD83D\uDEE0")
        Spacer(Modifier.width(8.dp))
        Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("工作台", color = TextMuted, fontSize = 11.sp)
                // Duplicate names are removed, so three read_file calls show once.
                if (msg.tools.isNotEmpty()) { Spacer(Modifier.width(6.dp)); Text("用了 " + msg.tools.distinct().joinToString("、"), color = Accent, fontSize = 10.sp) }
            }
            Spacer(Modifier.height(3.dp))
            // Failed entries get a tinted bubble and the theme's error colour for the text.
            Box(
                Modifier.clip(RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp))
                    .background(if (msg.failed) Color(0xFFFFE9E9) else PanelHigh)
                    .padding(horizontal = 12.dp, vertical = 9.dp)
            ) { Text(msg.text, color = if (msg.failed) MaterialTheme.colorScheme.error else TextMain, fontSize = 15.sp, lineHeight = 22.sp) }
        }
    }
}

/**
 * Starts from fishId and copies every entry of the plugin config whose value is a JSON object;
 * other values are skipped, and a failing load leaves only fishId.
 */
private fun buildWorkbenchConfig(brain: BrainRunner): JSONObject {
    val config = JSONObject().put("fishId", "workbench")
    runCatching {
        val plugins = brain.loadPluginConfig()
        val keys = plugins.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            plugins.optJSONObject(k)?.let { config.put(k, it) }
        }
    }
    return config
}

/**
 * Any read or parse failure yields an empty list instead of throwing.
 */
private fun loadHistory(ctx: Context): List<WbMsg> = runCatching {
    val f = File(ctx.filesDir, "workbench-history.json")
    if (!f.isFile) return@runCatching emptyList()
    val arr = JSONArray(f.readText())
    (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val tools = mutableListOf<String>()
        val ta = o.optJSONArray("tools")
        if (ta != null) for (j in 0 until ta.length()) tools.add(ta.optString(j))
        // Positional fields: a stored "stream" comes back as "text" and running is always false,
        // so no restored entry counts as a live draft or a pending tool.
        WbMsg(
            o.optBoolean("mine"), o.optString("text"), tools, o.optBoolean("failed"),
            o.optString("kind", "text").let { if (it == "stream") "text" else it },
            o.optString("toolName"),
            false,
            o.optString("media").ifBlank { null },
            o.optString("fileName"),
        )
    }
}.getOrDefault(emptyList())

/**
 * Failures are swallowed; the screen calls this inside its own runCatching as well.
 */
private fun saveHistory(ctx: Context, msgs: List<WbMsg>) {
    runCatching {
        val arr = JSONArray()
        // Only the newest 120 entries are written; a list of 150 loses its oldest 30.
        for (m in msgs.takeLast(120))
            // A null media is written as "", which loadHistory turns back into null; running is
            // not stored.
            arr.put(JSONObject().put("mine", m.mine).put("text", m.text).put("failed", m.failed)
                .put("kind", m.kind).put("toolName", m.toolName)
                .put("media", m.media ?: "").put("fileName", m.fileName)
                .put("tools", JSONArray(m.tools)))
        File(ctx.filesDir, "workbench-history.json").writeText(arr.toString())
    }
}

/** 流式中的回复气泡（AI 在写）。 */
@Composable
internal fun StreamingBubble(text: String) {
    // The draft bubble has the same shape and width as AiBubble, with a "writing" header.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        AvatarImage(avatar = "", size = 38.dp, fallback = "🛠")
        Spacer(Modifier.width(8.dp))
        Column(
            Modifier.widthIn(max = 280.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Text("工作台 · 正在写", color = textMuted, fontSize = 11.sp)
            Spacer(Modifier.height(3.dp))
            Box(
                Modifier.clip(RoundedCornerShape(4.dp, 16.dp, 16.dp, 16.dp)).background(panelHigh)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) { Text(if (text.isBlank()) "…" else text, color = textMain, fontSize = 15.sp, lineHeight = 22.sp) }
        }
    }
}

// The ProcessGroup composable draws one collapsible group of workbench messages
// with a header summarising its tool steps.
@Composable
internal fun ProcessGroup(list: List<WbMsg>) {
    // Starts collapsed; a tap anywhere on the group toggles it.
    var open by remember { mutableStateOf(false) }
    // The group shows as running while any tool entry in it is still pending.
    val running = list.any { it.running }
    val toolN = list.count { it.kind == "tool" }
    // Distinct tool names in order of first use; the joined line is cut to 46 chars.
    val names = list.filter { it.kind == "tool" }.map { it.toolName }.distinct()
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(panelHigh.copy(alpha = 0.5f))
            .clickable { open = !open }
            .padding(horizontal = 10.dp, vertical = 7.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (running) "⚙" else "🛠", fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            Text(
                if (running) "正在执行…" else "执行过程 · ${toolN} 步",
                color = accent, fontSize = 11.sp, fontWeight = FontWeight.Medium
            )
            if (names.isNotEmpty()) {
                Spacer(Modifier.width(6.dp))
                Text(
                    names.joinToString("、").take(46),
                    color = textMuted, fontSize = 10.sp
                )
            }
            Spacer(Modifier.weight(1f))
            Text(if (open) "收起" else "展开", color = accent, fontSize = 10.sp)
        }
        if (open) {
            Spacer(Modifier.height(6.dp))
            // Think entries show up to 400 chars; tool entries show their name and up to 800 chars
            // of arguments or result.
            list.forEach { m ->
                if (m.kind == "think") {
                    Text(
                        "💭 " + m.text.take(400),
                        color = textMuted,
                        fontSize = 10.5.sp,
                        lineHeight = 15.sp
                    )
                } else {
                    Text(
                        "· ${m.toolName}",
                        color = textMain, fontSize = 10.5.sp, fontWeight = FontWeight.Medium
                    )
                    Text(
                        m.text.take(800),
                        color = textMuted,
                        fontSize = 10.sp,
                        lineHeight = 14.sp
                    )
                }
                Spacer(Modifier.height(5.dp))
            }
        }
    }
}

// Draws one line of status text with a round counter and a trailing ellipsis.
@Composable
internal fun ThinkingLine(text: String, round: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = textMuted, fontSize = 11.sp)
        Spacer(Modifier.width(8.dp))
        // The round number appears only from round 2 onward; round 1 shows plain "正在想".
        Text(if (round > 1) "第 $round 轮 · 正在想" else "正在想", color = accent, fontSize = 11.sp)
        Spacer(Modifier.width(2.dp))
        Text("…", color = accent, fontSize = 11.sp)
    }
}

@Composable
private fun LampRow(label: String, value: String) {
    // The label sits left and the value right, with a flexible spacer between them.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = textMuted, fontSize = 11.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = textMain, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

// Cost in yuan from per-million-token rates; peak rates are twice the normal ones.
private fun costYuan(prompt: Int, completion: Int, peak: Boolean): Double {
    // No usage means no cost, so the lamp shows no flash for such rounds.
    if (prompt <= 0 && completion <= 0) {
        return 0.0
    }
    // Example: 500000 prompt and 100000 completion tokens at peak cost (500000×2 + 100000×8)/1e6 =
    // 1.8.
    return (prompt * (if (peak) 2.0 else 1.0) + completion * (if (peak) 8.0 else 4.0)) / 1e6
}

/**
 * Limits the loop in send and is also quoted in the system prompt.
 */
private const val MAX_ROUNDS = 15

/**
 * Consecutive think/tool entries become one Process item and any other kind becomes its own One
 * item; [user, think, tool, tool, reply] gives One, Process(3), One.
 */
private fun buildDisplay(msgs: List<WbMsg>): List<WbItem> {
    val out = mutableListOf<WbItem>()
    val pending = mutableListOf<WbMsg>()
    fun flush() { if (pending.isNotEmpty()) { out.add(WbItem.Process(pending.toList())); pending.clear() } }
    for (m in msgs) {
        if (m.kind == "think" || m.kind == "tool") pending.add(m) else { flush(); out.add(WbItem.One(m)) }
    }
    flush()
    return out
}

/**
 * Prefers total_tokens; when it is zero or absent the two parts are added.
 */
private fun usageTokens(u: org.json.JSONObject?): Int {
    if (u == null) return 0
    val t = u.optInt("total_tokens", 0)
    return if (t > 0) t else u.optInt("prompt_tokens", 0) + u.optInt("completion_tokens", 0)
}

/**
 * A fixed locale keeps the decimal point independent of the device locale; 1500 gives "1.5k", 999
 * stays "999".
 */
private fun fmtTokens(n: Int): String =
    if (n >= 1000) String.format(java.util.Locale.CHINA, "%.1fk", n / 1000.0) else n.toString()

/** 是否当前是峰时（本地时区）。 */
private fun isPeakNow(): Boolean {
    // Peak is weekdays 09:00–11:59 and 14:00–17:59 by the device's local clock; weekends are
    // always off-peak.
    val c = java.util.Calendar.getInstance()
    val day = c.get(java.util.Calendar.DAY_OF_WEEK)
    if (day == java.util.Calendar.SUNDAY || day == java.util.Calendar.SATURDAY) return false
    val h = c.get(java.util.Calendar.HOUR_OF_DAY)
    return (h in 9 until 12) || (h in 14 until 18)
}

/** 距下一次切峰/平所用分钟 + 切换的目标标签。 */
private fun minutesToSwitch(): Pair<Int, String> {
    val c = java.util.Calendar.getInstance()
    val day = c.get(java.util.Calendar.DAY_OF_WEEK)
    val isWe = day == java.util.Calendar.SUNDAY || day == java.util.Calendar.SATURDAY
    // m is minutes since local midnight.
    val m = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE)
    // A morning peak ends at 720 (12:00) and an afternoon one at 1080 (18:00); weekday 10:30 gives
    // m=630, so 90 minutes to off-peak.
    if (isPeakNow()) return (if (m < 720) 720 else 1080) - m to "谷时"
    // 1980 = 1440 + 540, the next day's 09:00; Saturday 20:00 (m=1200) gives 780 minutes.
    if (isWe) return (1980 - m) to "峰时"
    if (m < 540) return 540 - m to "峰时"
    // The lunch gap counts to 14:00 (840); weekday 12:30 gives 90 minutes.
    if (m < 840) return 840 - m to "峰时"
    // After 18:00 on a weekday the count runs to the next day's 09:00.
    return (1980 - m) to "峰时"
}

/**
 * Four decimals with a fixed locale; PeakLamp trims trailing zeros only for the flashed cost.
 */
private fun fmtYuan(v: Double): String = String.format(java.util.Locale.CHINA, "%.4f", v)

/** 流式输出：把累计文字写回/追加到一条 kind=stream 的消息。 */
internal fun updateStream(cur: List<WbMsg>, text: String): List<WbMsg> {
    // Works on a copy: a trailing "stream" entry has its text replaced, otherwise a new one is
    // added.
    val l = cur.toMutableList()
    val i = l.lastOrNull()
    if (i != null && i.kind == "stream") l[l.size - 1] = i.copy(text = text)
    else l.add(WbMsg(false, text, kind = "stream"))
    return l
}

private fun buildSystemPrompt(ctx: Context): String {
    // Up to 8 remembered items from WorkbenchTools go into the prompt.
    val mem = WorkbenchTools.memoryTop(ctx, 8)
    val sb = StringBuilder(
        "你是千灵 App 里的工作台助手，能真的动手做事：读写文件、在 Linux 环境跑命令、查网页、发消息、管插件、设提醒。\n" +
        "规则：\n" +
        "1. 用户要你做事就直接做，别只说「我可以帮你」。能一次做完就一次做完。\n" +
        "2. 多步任务自己分步做：先看目录/读文件/查资料，再动手，最后用工具验证结果；最多可以连续用 " + MAX_ROUNDS + " 轮工具。探索一次就够了，别反复摸同一个目录。\n" +
        "3. 工具失败先看原因再换方法（比如路径不对先 list_dir）；同一个方法连续失败两次就停下来，把原因告诉用户。\n" +
        "4. 写完文件要用 read_file 读一遍确认；说「做好了」之前先确认结果。\n" +
        "5. 文件路径：手机存储用 /sdcard/...；本地运行环境里用 /root/...；插件目录 /opt/brain/plugins；数据目录 /opt/brain/data。\n" +
        "6. 不确定的事先查（web_search / web_fetch / 读文件），不要编造结果。\n" +
        "7. 用户交代的重要偏好、决定，用 memory_write 记下来；做决定前可以先 memory_search 查一查。\n" +
        "8. 用中文回答，简短、结论先行；最后用一两句话告诉用户做了什么、结果怎样。\n" +
        "9. 截屏、点击屏幕这类操作现在还没接（要额外授权），不要假装能做。\n" +
        "10. 写插件用 install_plugin：name 以 .mjs 结尾，code 是完整 JS（export function apply(ctx, config) {...}，可选 export const inject / meta）。meta 里可以带 ui 数组，插件管理器就会自动生成可视化设置面板：{kind:'group',label,desc} / {kind:'switch',key,label,default:true} / {kind:'text',key,label,default} / {kind:'textarea',key,label,default} / {kind:'number',key,label,default} / {kind:'select',key,label,options:[['值','显示名']],default} / {kind:'slider',key,label,min,max,default}。写完告诉用户下次执行时生效。不要只列目录不写代码。\n" +
        "11. 用户说「好」「继续」「对」时，接着上一步往下做，不要重新探索已经看过的目录。\n"
    )
    // The memory section is appended only when there is something to show.
    if (mem.isNotBlank()) sb.append("\n你记得的事：\n").append(mem).append('\n')
    return sb.toString()
}

// Read and write helpers for the workbench screen's Compose state cells.
private fun readFlag5(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag8(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag9(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readMessages11(state: MutableState<List<WbMsg>>): List<WbMsg> = state.value

private fun readText14(state: MutableState<String>): String = state.value

private fun readFlag17(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag18(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText20(state: MutableState<String>): String = state.value

internal fun readCount23(state: MutableState<Int>): Int = state.value
private fun writeCount24(state: MutableState<Int>, value: Int) { state.value = value }

private fun readCount26(state: MutableState<Int>): Int = state.value
private fun writeCount27(state: MutableState<Int>, value: Int) { state.value = value }

private fun readCount29(state: MutableState<Int>): Int = state.value
private fun writeCount30(state: MutableState<Int>, value: Int) { state.value = value }

private fun readCount32(state: MutableState<Int>): Int = state.value
private fun writeCount33(state: MutableState<Int>, value: Int) { state.value = value }

private fun readCount35(state: MutableState<Int>): Int = state.value
private fun writeCount36(state: MutableState<Int>, value: Int) { state.value = value }

private fun readCount38(state: MutableState<Int>): Int = state.value
private fun writeCount39(state: MutableState<Int>, value: Int) { state.value = value }

private fun readRatio41(state: MutableState<Double>): Double = state.value
private fun writeRatio42(state: MutableState<Double>, value: Double) { state.value = value }

private fun readRatio44(state: MutableState<Double?>): Double? = state.value

private fun readFlag47(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag48(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText50(state: MutableState<String>): String = state.value
/**
 * refreshBalance writes its pending and final balance text through this helper.
 */
private fun writeText51(state: MutableState<String>, value: String) { state.value = value }

private fun readCount53(state: MutableState<Int>): Int = state.value
private fun writeCount54(state: MutableState<Int>, value: Int) { state.value = value }

// Shows a pending text, then queries the balance on the IO dispatcher and stores the result.
private fun refreshBalance(scope: CoroutineScope, balanceText: MutableState<String>, brain: BrainRunner) {
    // Runs in the screen's scope, so a tap while one query is pending starts a second one, and the
    // last to finish wins.
    scope.launch {
        writeText51(balanceText, "查询中…")
        // RefreshBalance runs on the IO dispatcher so the scope's thread is not blocked while it
        // waits. If it throws, the pending text stays shown and the exception goes to the scope.
        val t = withContext(Dispatchers.IO) { RefreshBalance(brain)() }
        // Runs back on the scope's dispatcher after the IO call returns.
        writeText51(balanceText, t)
    }
}

/**
 * 峰时灯。
 */
@Composable
private fun PeakLamp(
    peak: Boolean,
    cost: Double?,
    lastCost: Double,
    sessionCost: Double,
    balanceText: String,
    onRefresh: () -> Unit,
) {
    // Local to the lamp; closes on dismiss and opens on every tap.
    var expanded by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Recomputed on each recomposition, so the countdown only moves when the lamp is redrawn.
    val (mins, next) = minutesToSwitch()

    val dot = if (peak) Color(0xFFE5484D) else Color(0xFF2FA96B)
    val fg = if (peak) Color(0xFFB42318) else Color(0xFF1B7F4C)
    // A pending cost flash overrides the peak/off-peak tint until the 6 s effect clears it.
    val bg = if (cost != null) Color(0xFFF7F1E3)
             else if (peak) Color(0xFFFFECEC)
             else Color(0xFFE7F6EC)

    Box {
        androidx.compose.foundation.layout.Row(
            androidx.compose.ui.Modifier
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                .background(bg)
                .clickable {
                    // One tap refreshes the balance and opens the menu together.
                    onRefresh()
                    expanded = true
                }
                .padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            androidx.compose.foundation.layout.Box(
                androidx.compose.ui.Modifier
                    .size(7.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(dot)
            )
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(4.dp))
            // The flashed cost is shown with trailing zeros and dot removed: 0.0180 shows as
            // "¥0.018", 2.0000 as "¥2".
            val label = if (cost != null) "¥" + fmtYuan(cost).trimEnd('0').trimEnd('.')
                        else if (peak) "峰时" else "谷时"
            androidx.compose.material3.Text(
                label,
                color = if (cost != null) Color(0xFF8A6D1F) else fg,
                fontSize = 10.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
            )
        }

        androidx.compose.material3.DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            androidx.compose.foundation.layout.Column(
                modifier = androidx.compose.ui.Modifier
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .width(220.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 标题行（标题 + 刷新按钮）
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.material3.Text(
                        text = if (peak) "峰时 · 电价高" else "谷时 · 电价低",
                        color = fg,
                        fontSize = 13.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                    )
                    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.weight(1f))
                    androidx.compose.material3.Text(
                        text = "刷新",
                        color = accent,
                        fontSize = 10.sp,
                        modifier = androidx.compose.ui.Modifier.clickable { onRefresh() }
                    )
                }
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(3.dp))
                androidx.compose.material3.Text(
                    text = "高峰 09:00–12:00、14:00–18:00 · 谷时半价",
                    color = textMuted,
                    fontSize = 10.sp
                )
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(8.dp))
                androidx.compose.material3.Text(
                    text = "距转${next} 还有 ${mins / 60}:${(mins % 60).toString().padStart(2, '0')}",
                    color = textMuted,
                    fontSize = 11.sp
                )
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(8.dp))
                // The balance text is "查询中…" until the current query finishes.
                LampRow("账户余额", balanceText)
                LampRow("本轮消耗", "¥" + fmtYuan(lastCost))
                // Session cost is passed in already priced at the current peak state.
                LampRow("会话合计", "¥" + fmtYuan(sessionCost))
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(4.dp))
                androidx.compose.material3.Text(
                    text = "单价：峰 ¥2/¥8 · 谷 ¥1/¥4（每百万 tokens，进/出）",
                    color = textMuted,
                    fontSize = 9.sp
                )
                androidx.compose.material3.Text(
                    text = "余额来自模型服务；消耗按 deepseek-flash 价估算",
                    color = textMuted,
                    fontSize = 9.sp
                )
            }
        }
    }
}
