/*
 * Runs a chat screen where the user talks to one of their fishes and the reply is generated by an
 * on-device model. The first effect loads the fish list and picks one. A second effect, keyed on
 * the chosen fish's id, polls the server every 1.8 s and replaces the shown history with the
 * server's copy. send() appends the user's line at once, then fetches prompt material, asks
 * LocalLlm for a reply and posts it back; the reply itself appears only through polling. The
 * helpers at the bottom render bubbles and split ``` fences into monospace code blocks.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishChatMsg
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.LocalLlm
import com.dranovan.qianling.data.TalkPluginStore
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.fieldBg
import com.dranovan.qianling.ui.theme.line
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMain
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 聊天台：跟自己的鱼（AI 伙伴）说话，回复由手机上的模型生成。
 */
@Composable
fun ChatDevScreen(token: String, initialFishId: String? = null, onBack: (() -> Unit)? = null) {
    // Scope of this composition; send() launches its work here, so that work is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val listState = rememberLazyListState()

    var fishes by remember { mutableStateOf<List<FishItem>>(emptyList()) }
    var selected by remember { mutableStateOf<FishItem?>(null) }
    var msgs by remember { mutableStateOf<List<FishChatMsg>>(emptyList()) }
    // pending is server-reported (the fish has an answer in progress) while thinking is local and
    // true only while the on-device model runs; either one shows the thinking row.
    var pending by remember { mutableStateOf(false) }
    var thinking by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    // note holds soft hints from send() and is cleared by the next send; err holds failures and is
    // cleared by the next successful poll.
    var note by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    // Stays true until the first fish fetch finishes, whether it succeeds or fails, so the
    // "connecting" hint shows only during that first load.
    var loading by remember { mutableStateOf(true) }
    var pickerOpen by remember { mutableStateOf(false) }

    // 选鱼：带 id 时打开那条；否则 agent 优先
    LaunchedEffect(token) {
        // Runs once per token on the IO dispatcher; on failure fishes stays empty, so the
        // empty-pond hint and err both show.
        runCatching { withContext(Dispatchers.IO) { fetchMyFishes(token) } }.onSuccess {
            fishes = it
            // Picks by requested id, then first agent, then first fish; e.g. with [A chat, B
            // agent] and an initialFishId matching neither, B is chosen, and an empty list leaves
            // selected null.
            selected = initialFishId?.let { id -> it.firstOrNull { f -> f.id == id } }
                ?: it.firstOrNull { f -> f.mode == "agent" } ?: it.firstOrNull()
        }.onFailure { err = it.message ?: "拉不到你的鱼" }
        loading = false
    }

    // 聊天记录轮询
    LaunchedEffect(selected?.id) {
        // Keyed on the id, so picking another fish cancels this loop and starts a new one; with no
        // fish selected nothing is polled.
        val id = selected?.id ?: return@LaunchedEffect
        while (true) {
            // runCatching would also catch the CancellationException thrown when the effect is
            // cancelled mid-request, so onFailure rethrows it instead of turning it into an error
            // message.
            runCatching { withContext(Dispatchers.IO) { Api.fishChat(token, id) } }
                .onSuccess { st ->
                    msgs = st.messages; pending = st.pending; err = ""
                    // Takes the refreshed fish record only when its id still matches; since the
                    // effect is keyed on id, this update does not restart the loop.
                    st.fish?.let { if (selected?.id == it.id) selected = it }
                }
                .onFailure { if (it is CancellationException) throw it; err = it.message ?: "聊天记录拉不到" }
            // The loop polls every 1.8 s and ends only when the effect is cancelled, which shows no
            // error. A failure sets err but keeps polling, and the next success clears it.
            delay(1800)
        }
    }

    // 消息数或状态变化时滚到末尾
    LaunchedEffect(msgs.size, pending, thinking) {
        // The extra row counts only for pending; e.g. 3 messages with pending gives n = 4 and
        // scrolls to index 3, the thinking row; any exception from the scroll is dropped by
        // runCatching.
        val n = msgs.size + (if (pending) 1 else 0)
        if (n > 0) runCatching { listState.animateScrollToItem(n - 1) }
    }

    // Returns early without a selected fish, on blank input, or while a model reply is still
    // running.
    fun send() {
        val f = selected ?: return
        val text = input.trim()
        // Only thinking blocks a second send; a server-side pending state does not.
        if (text.isEmpty() || thinking) return
        input = ""; note = ""
        // 乐观把自己的话先贴上，气泡不能等网络
        msgs = msgs + FishChatMsg(-System.currentTimeMillis(), true, text, System.currentTimeMillis())
        scope.launch {
            runCatching {
                // Fetched on IO with the user's text; a null result means the message went out but
                // there is nothing to answer with yet.
                val mat = withContext(Dispatchers.IO) { fetchFishMaterial(token, f, text) }
                // This check comes after fetchFishMaterial, so the fetch runs even when no model
                // is configured.
                if (!LocalLlm.ready(ctx)) {
                    note = "还没配模型：去「账号 → 服务器」填模型地址和钥匙"
                    return@runCatching
                }
                if (mat == null) {
                    note = "话发到了，她还没回；等一会儿再看看。"
                    return@runCatching
                }
                thinking = true
                // When the fish allows plugins, a non-blank plugin prompt is appended after a
                // blank line; e.g. system "S" and plugin "P" give "S\n\nP", and a blank plugin
                // leaves "S".
                val sys = if (f.replyPlugins) {
                    val plug = TalkPluginStore.prompt(ctx)
                    if (plug.isBlank()) mat.system else "${mat.system}\n\n$plug"
                } else mat.system
                // The fish's own replyThink flag decides whether the model is asked to think.
                val reply = LocalLlm.chat(ctx, sys, mat.messages, think = f.replyThink)
                if (!reply.isNullOrBlank()) {
                    // A blank or null reply is never posted; only a real reply is sent back on IO.
                    withContext(Dispatchers.IO) { sendFishReply(token, f, reply) }
                    // 回复不在本地插入，由轮询带上来
                } else {
                    note = "模型没回话，再试一次呀"
                }
            }.onFailure { err = it.message ?: "发不出去" }
            // Placed after runCatching so thinking is reset on every path, including the early
            // returns for a missing model or missing material.
            thinking = false
        }
    }

    // 换鱼
    if (pickerOpen) {
        // Shows every fish with the current one highlighted; tapping a row switches and closes the
        // dialog.
        AlertDialog(
            onDismissRequest = { pickerOpen = false },
            title = { Text("换一条鱼", color = accent) },
            text = {
                Column(Modifier.fillMaxWidth()) {
                    fishes.forEach { f ->
                        val on = f.id == selected?.id
                        Row(
                            Modifier.fillMaxWidth().clickable { selected = f; msgs = emptyList(); pending = false; pickerOpen = false }
                                .background(if (on) panelHigh else Color.Transparent, RoundedCornerShape(12.dp)).padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            AvatarImage("", 30.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(f.name, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                Text(if (f.mode == "agent") "会用工具的 AI 伙伴" else "陪你聊天", color = textMuted, fontSize = 11.sp)
                            }
                            // Small accent dot marks the currently selected fish.
                            if (on) Box(Modifier.size(8.dp).background(accent, RoundedCornerShape(50)))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pickerOpen = false }) { Text("好") } }
        )
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = screenPadding().dp),
    ) {
        // 标题 + 换鱼
        Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                if (onBack != null) {
                    Text("←", color = accent, fontSize = 22.sp, modifier = Modifier.clickable { onBack() }.padding(end = 8.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("聊天台", color = accent, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp)); Pill("伙伴", accent)
                }
                Text("跟你的伙伴说说话 · 手机上的模型回你", color = textMuted, fontSize = 11.sp)
            }
            // The switch link appears only when there is more than one fish to pick from.
            if (fishes.size > 1) {
                Text("换鱼", color = accent, fontSize = 13.sp,
                    modifier = Modifier.clickable { pickerOpen = true }.padding(6.dp))
            }
        }

        // 当前鱼条
        selected?.let { f ->
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 6.dp)
                    .background(panelHigh, RoundedCornerShape(16.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarImage("", 30.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(f.name, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // Checked on each recomposition, so the label follows model configuration
                    // changes made elsewhere.
                    val ready = LocalLlm.ready(ctx)
                    Text(
                        if (ready) "用手机上的模型回话" else "还没配模型：去「账号 → 服务器」填",
                        color = if (ready) accent else textMuted, fontSize = 10.5.sp
                    )
                }
                // Agent-mode fishes get a toolbox mark.
                if (f.mode == "agent") Text("🧰", fontSize = 14.sp)
            }
        }

        if (note.isNotEmpty()) Text(note, color = textMuted, fontSize = 11.5.sp, modifier = Modifier.padding(bottom = 4.dp))
        if (err.isNotEmpty()) Text(err, color = MaterialTheme.colorScheme.error, fontSize = 11.5.sp, modifier = Modifier.padding(bottom = 4.dp))

        // 消息列表
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), listState, contentPadding = PaddingValues(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // These hint rows come before the message rows in the same list.
            if (loading) item { EmptyHint("正在连接", "正在拉你的鱼…") }
            if (!loading && fishes.isEmpty()) item { EmptyHint("还没有鱼", "先在「鱼塘」取一条，就能在这里聊天。") }
            // Shown as a banner whenever the list has fishes but none is in agent mode.
            if (!loading && fishes.isNotEmpty() && fishes.none { it.mode == "agent" }) {
                item {
                    Box(
                        Modifier.fillMaxWidth().padding(horizontal = 4.dp)
                            .background(panelHigh, RoundedCornerShape(14.dp)).padding(12.dp)
                    ) {
                        Text(
                            "目前只有伙伴（陪聊）。Blade 未接通，伙伴会全程在手机上回答。——也可以直接点底部「星」里的卫星进去聊。",
                            color = textMuted, fontSize = 12.5.sp, lineHeight = 20.sp
                        )
                    }
                }
            }
            // Shows while the history is empty, including just after a switch and before the first
            // poll returns.
            if (!loading && fishes.isNotEmpty() && msgs.isEmpty()) {
                item { EmptyHint("还没说过话", "在下面说一句。默认用手机上的模型回。") }
            }
            // Keyed by message id so rows keep their state across the wholesale list replacements
            // from polling.
            items(msgs, key = { it.id }) { m ->
                if (m.mine) MyBubble(m.text) else FishBubble(selected?.name ?: "", m.text)
            }
            // One shared row for both server pending and local model thinking.
            if (pending || thinking) {
                item { ThinkingLine("她") }
            }
        }

        // 输入条
        Row(Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 10.dp), verticalAlignment = Alignment.Bottom) {
            // Grows up to five lines before scrolling inside the field.
            BasicTextField(
                value = input, onValueChange = { input = it },
                textStyle = TextStyle(color = textMain, fontSize = 15.sp),
                maxLines = 5,
                modifier = Modifier.weight(1f)
                    .background(fieldBg, RoundedCornerShape(22.dp))
                    .border(1.dp, line, RoundedCornerShape(22.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                decorationBox = { inner ->
                    Box {
                        if (input.isEmpty()) Text("跟她说点什么…", color = textMuted, fontSize = 15.sp)
                        inner()
                    }
                },
            )
            Spacer(Modifier.width(8.dp))
            // The button checks only blank input and a missing fish; the thinking guard lives in
            // send().
            val can = input.isNotBlank() && selected != null
            Box(
                Modifier.size(44.dp).background(if (can) accent else line, RoundedCornerShape(50)).clickable(enabled = can) { send() },
                contentAlignment = Alignment.Center,
            ) { Text("↑", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun Pill(text: String, color: Color) {
    // Background is the same color at 14% alpha, so the pill tints to match its text.
    Box(Modifier.background(color.copy(alpha = 0.14f), RoundedCornerShape(50)) // 胶囊
        .padding(horizontal = 8.dp, vertical = 2.dp)
    ) { Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Medium) }
}

@Composable
internal fun EmptyHint(title: String, sub: String) {
    // 空态：一行标题 + 灰色副标
    Column(Modifier.fillMaxWidth().padding(top = 18.dp)) {
        Text(title, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp)); Text(sub, color = textMuted, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

/** 你的消息：靠右、强调色底、白字 */
@Composable
internal fun MyBubble(text: String) {
    // Pushed to the right edge and capped at 300 dp wide, so long text wraps inside the bubble.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        Box(
            Modifier.widthIn(max = 300.dp)
                .background(accent, RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 4.dp, bottomStart = 18.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) { Text(text, color = Color.White, fontSize = 15.sp, lineHeight = 22.sp) }
    }
}

/**
 * 鱼的气泡：铺满宽度，``` 代码块用等宽字体单独渲染。
 */
@Composable
internal fun FishBubble(sender: String, text: String) {
    // Sender name above, then text that may contain fenced code.
    Column(Modifier.fillMaxWidth()) {
        Text(sender, color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp))
        CodeText(text)
    }
}

@Composable
private fun CodeText(s: String) {
    // Keyed on the text, so the split reruns only when the message changes.
    val parts = remember(s) { splitFences(s) }
    Column(Modifier.fillMaxWidth()) {
        for (p in parts) {
            // Code parts sit on a dark box that scrolls sideways instead of wrapping long lines.
            if (p.code) {
                Box(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .background(Color(0xFF16303C), RoundedCornerShape(12.dp))
                        .horizontalScroll(rememberScrollState())
                        .padding(12.dp)
                ) {
                    // trimEnd drops the newline that usually sits before a closing fence.
                    Text(
                        p.text.trimEnd(),
                        color = Color(0xFFDCEFF7),
                        fontSize = 12.5.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 18.sp,
                    )
                }
            } else if (p.text.isNotBlank()) {
                Text(p.text.trimEnd(), color = textMain, fontSize = 15.sp, lineHeight = 23.sp)
            }
        }
    }
}

@Composable
internal fun ThinkingLine(s: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Label, animated-free dots and a "thinking" word on one line.
        Text(s, color = textMuted, fontSize = 11.sp)
        Spacer(Modifier.width(8.dp))
        Text("· · ·", color = accent, fontSize = 14.sp, letterSpacing = 2.sp)
        Spacer(Modifier.width(6.dp))
        Text("正在想", color = textMuted, fontSize = 11.sp)
    }
}

/** 按 ``` 切块：代码块带语言标记（最多 20 字） */
private fun splitFences(s: String): List<FencePart> {
    // E.g. "hi\n```kt\nx=1\n```\nbye" yields plain "hi\n", code "x=1\n" with lang "kt", then plain
    // "\nbye".
    val out = ArrayList<FencePart>()
    var i = 0
    while (i < s.length) {
        val open = s.indexOf("```", i)
        // With no further fence, the rest of the string is one plain part and the loop ends.
        if (open < 0) { out.add(FencePart(s.substring(i), false)); break }
        if (open > i) out.add(FencePart(s.substring(i, open), false))
        // The language tag is whatever follows the fence up to the next newline, trimmed and cut
        // to 20 characters.
        val nl = s.indexOf('\n', open + 3)
        val lang = if (nl > 0) s.substring(open + 3, nl).trim().take(20) else ""
        // With no newline after the fence, code starts right after the three backticks and the tag
        // is empty.
        val codeStart = if (nl > 0) nl + 1 else open + 3
        val close = s.indexOf("```", codeStart)
        // An unclosed fence makes everything after it one code part.
        if (close < 0) { out.add(FencePart(s.substring(codeStart), true, lang)); break }
        out.add(FencePart(s.substring(codeStart, close), true, lang))
        // Resumes scanning just past the closing fence.
        i = close + 3
    }
    return out
}
