package com.dranovan.qianling.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.workbench.BrainRunner
import com.dranovan.qianling.workbench.WorkbenchTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun WorkbenchScreen(
    onBack: () -> Unit,
    onOpenPage: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var roundsUsed by remember { mutableStateOf(0) }
    var stepsUsed by remember { mutableStateOf(0) }
    var tokensUsed by remember { mutableStateOf(0) }
    var promptUsed by remember { mutableStateOf(0) }
    var completionUsed by remember { mutableStateOf(0) }
    var lastCost by remember { mutableStateOf(0.0) }   // 这一轮花了多少钱
    var flashCost by remember { mutableStateOf<Double?>(null) }
    val token = remember { Prefs.token(context) }

    val runner = remember { BrainRunner(context) { token } }
    val msgs = remember { mutableStateOf<List<WbMsg>>(emptyList()) }
    val input = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val step = remember { mutableStateOf(0) }   // 大模型在跑第几轮

    // 发出输入框里的话：跑几轮模型和工具调用，最后补上回复或总结。
    fun send() {
        val text = input.value.trim()
        // The busy flag blocks a second send until this one finishes, so two runs never share
        // msgs.
        if (text.isEmpty() || busy.value) return
        input.value = ""
        note.value = ""
        msgs.value = msgs.value + WbMsg(true, text)
        busy.value = true

        scope.launch {
            // 大脑没在跑就先拉起来；起不来就明说。
            if (!runner.isRunning) {
                // Start errors are swallowed here, and the isRunning check below decides what the
                // user sees.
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

            val messages = JSONArray()
            messages.put(
                JSONObject().put("role", "system")
                    .put("content", buildSystemPrompt(context))
            )
            // 接着之前的对话继续。推理和流式草稿不喂给模型；
            // 工具步骤攒起来折成一段文字接进去。
            var pendingTools = mutableListOf<String>()
            // Tool steps between two text messages are folded into one plain assistant message.
            // Each step keeps at most 400 characters of its text.
            fun flushTools() {
                if (pendingTools.isEmpty()) return
                messages.put(JSONObject().put("role", "assistant")
                    .put("content", "（上一轮我用工具做了这些）\n" + pendingTools.joinToString("\n")))
                pendingTools = mutableListOf()
            }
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
            flushTools()
            // Index 0 is the system prompt, so index 1 is always the oldest history entry. This
            // trims to 31 entries before the new user message, giving at most 32. For example, 40
            // entries lose the 9 oldest after the system prompt.
            while (messages.length() > 31) messages.remove(1)   // 留住开头的系统提示，只丢最老的一段
            messages.put(JSONObject().put("role", "user").put("content", text))
            val executed = mutableListOf<String>()
            // Usage counters are reset on each send, so they cover only this request.
            roundsUsed = 0; stepsUsed = 0; tokensUsed = 0
            promptUsed = 0; completionUsed = 0; lastCost = 0.0; flashCost = null
            var replied = ""
            var answered = false
            var failure: String? = null
            var round = 0
            val maxRounds = 15

            // If the loop runs all 15 rounds without a break, answered stays false and the summary
            // path below handles it.
            while (round < maxRounds) {
                step.value = round + 1
                roundsUsed = round + 1

                // 先走流式，回复边出边显示在屏上。
                val liveMsgs = msgs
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
                val sr = withContext(Dispatchers.IO) {
                    runCatching {
                        runner.requestReplyStream(payload,
                            onReasoning = { piece -> reasoned.append(piece) }
                        ) { piece ->
                            streamed.append(piece)
                            val live = streamed.toString()
                            val cur = liveMsgs.value
                            // Each streamed piece overwrites the trailing "stream" draft with the
                            // full text so far, or appends one if none exists. This leaves only
                            // one draft on screen.
                            liveMsgs.value = if (cur.lastOrNull()?.kind == "stream") {
                                cur.mapIndexed { i, m -> if (i == cur.lastIndex) m.copy(text = live) else m }
                            } else cur + WbMsg(false, live, kind = "stream")
                        }
                    }
                }
                var reply = sr.getOrNull()
                // The stream counts as failed if it threw, reported ok=false (a missing ok counts
                // as true), or returned neither text nor tool calls. Any of these triggers one
                // non-streaming retry with the same payload.
                if (reply == null || (!reply.optBoolean("ok", true)
                        || (reply.optString("text").isBlank() && (reply.optJSONArray("toolCalls")?.length() ?: 0) == 0))) {
                    // 流式没拿到东西，就照旧整段再请求一次。
                    msgs.value = msgs.value.filterNot { it.kind == "stream" }
                    val r = withContext(Dispatchers.IO) {
                        runCatching { runner.requestReply(payload) }
                    }
                    reply = r.getOrNull()
                    if (reply == null) {
                        // The streaming exception is reported before the retry's, and "?" is used
                        // when neither has a message.
                        failure = "调不动手机脑子：" + (sr.exceptionOrNull()?.message
                            ?: r.exceptionOrNull()?.message ?: "?")
                        break
                    }
                    // Unlike the streaming check, a missing ok here counts as failure.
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
                    val ct = usage.optInt("completion_tokens")
                    // When only a total is reported, it goes into tokensUsed, and the
                    // prompt/completion counts and cost stay unchanged.
                    if (pt <= 0 && ct <= 0) {
                        tokensUsed += usageTokens(usage)   // 没有 prompt/completion 分项时按总数算
                    } else {
                        promptUsed += pt; completionUsed += ct
                        tokensUsed += pt + ct
                        // lastCost holds only this round's cost and is overwritten each round.
                        // flashCost keeps the last positive value.
                        lastCost = costYuan(pt, ct, isPeakNow())
                        if (lastCost > 0) flashCost = lastCost
                    }
                }
                // 推理内容记成一条 think 消息（截前 800 字）。
                if (reasoned.isNotBlank()) {
                    msgs.value = msgs.value + WbMsg(false, reasoned.toString().take(800),
                        kind = "think")
                }

                val calls = reply.optJSONArray("toolCalls")
                val text = reply.optString("text")
                if (calls == null || calls.length() == 0) {
                    // 没有工具调用就是回复：把流式草稿换成定稿，定稿是空的就去掉草稿。
                    val cuts = msgs.value.toMutableList()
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
                    answered = text.isNotBlank()
                    replied = text
                    break
                }

                // 要调工具了，先撤掉流式草稿。
                msgs.value = msgs.value.filterNot { it.kind == "stream" }

                // 把这一轮原样记回对话（assistant 带 tool_calls），再用结果补上，下一轮接着想
                val assistant = JSONObject().put("role", "assistant").put("content", text)
                // The tool calls are rebuilt in OpenAI tool_calls form, with arguments serialized
                // to a JSON string. Missing args become "{}".
                val tcs = JSONArray()
                for (i in 0 until calls.length()) {
                    val c = calls.getJSONObject(i)
                    tcs.put(JSONObject().put("id", c.optString("id")).put("type", "function")
                        .put("function", JSONObject().put("name", c.optString("name"))
                            .put("arguments", c.optJSONObject("args")?.toString() ?: "{}")))
                }
                assistant.put("tool_calls", tcs)
                messages.put(assistant)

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
                        kind = "tool", toolName = name, pending = true)
                    val result = withContext(Dispatchers.IO) { runTool(context, token, runner, name, args, onOpenPage) }
                    msgs.value = msgs.value.toMutableList().also {
                        if (toolIdx < it.size) it[toolIdx] = WbMsg(false, result.take(4000), kind = "tool", toolName = name, pending = false)
                    }
                    // The model receives the full result, and only the on-screen copy is cut to
                    // 4000 characters.
                    messages.put(JSONObject().put("role", "tool").put("tool_call_id", callId).put("content", result))
                }
                round++
            }

            step.value = 0       // 这时候没在跑了
            if (failure != null) {
                msgs.value = msgs.value + WbMsg(false, failure, failed = true)
            } else if (!answered) {
                // 没拿到回复：干过活就让它补一句总结，否则明说没算出来。
                if (replied.isNotBlank() || executed.isNotEmpty()) {
                    messages.put(JSONObject().put("role", "user")
                        .put("content", "（系统）请用一两句话给用户总结一下你刚才做了什么、结果怎样。不要调用工具。"))
                    val summary = withContext(Dispatchers.IO) {
                        runCatching { runner.requestSummary(messages, "workbench", context) }
                    }.getOrNull()
                    val fallback = "已执行：" + executed.distinct().joinToString("、") + "（它没给总结，可以再问一句）"
                    val got = (summary?.optString("text") ?: "").ifBlank { fallback }
                    msgs.value = msgs.value + WbMsg(false, got, toolChips = executed)
                } else {
                    msgs.value = msgs.value + WbMsg(false, "（这次没算出来，再问它一次试试）", failed = true)
                }
            }
            busy.value = false
            // This only appears when a plugin tool actually ran during this send.
            if (executed.any { it == "install_plugin" || it == "remove_plugin" }) {
                note.value = "插件改好了，下次执行时生效"
            }
        }

    }
}
