/*
 * Shows the user's own fish and a dialog for creating a new one. On first composition a coroutine
 * fetches the list off the main thread into fishes, where null means not loaded yet, and any
 * failure lands in err. The dialog POSTs its form fields as JSON through chatPostJson to the
 * fish-out base; on success it closes, clears the fields, sets notice, calls onDone and reloads
 * the list. busy is true while that request runs and blocks a second submit and closing the
 * dialog.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.R
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.Prefs
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import com.dranovan.qianling.ui.theme.pillShape
import com.dranovan.qianling.ui.theme.textMuted
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import com.dranovan.qianling.ui.components.screenPadding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 「我的鱼」子页：列出自己的鱼，也可以新创建一条 */
@Composable
fun MyFishScreen(
    token: String,
    onBack: () -> Unit,
    onDone: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // 建鱼走「鱼外放」服务器（Prefs 的 fish-out 地址）；没设时就是本应用的服务器。
    val fishOutBase = Prefs.fishOutBase(ctx).ifEmpty { Api.base }.trimEnd('/')
    // Stays null if the first fetch fails, so the still-loading text keeps showing next to the
    // error.
    val fishes = remember { mutableStateOf<List<FishItem>?>(null) }
    val err = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newIntro = remember { mutableStateOf("") }
    val newPersona = remember { mutableStateOf("") }
    // Nothing on this screen changes the mode, so every new fish is sent with mode "chat".
    val newMode = remember { mutableStateOf("chat") }
    // Disables the create button, blocks dialog dismissal and makes the header toggle a no-op
    // while the create request is in flight.
    val busy = remember { mutableStateOf(false) }

    // 在页面的协程作用域里拉一次我的鱼，新建后也用它刷新
    fun load() {
        // Each call starts a new coroutine; success replaces the list and clears err, while
        // failure leaves the previous list in place.
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { fetchMyFishes(token) } }
                .onSuccess { fishes.value = it; err.value = "" }
                .onFailure { err.value = it.message ?: "拉不到我的鱼" }
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition; recompositions do not
    // refetch.
    LaunchedEffect(Unit) {
        load()
    }

    // 跟着键盘抬起来
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = screenPadding().dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(stringResource(R.string.myfish_intro), fontSize = 14.sp, color = sub())
            Row(verticalAlignment = Alignment.CenterVertically) {
                // While the dialog is open the left button only closes it; otherwise it leaves the
                // screen.
                if (creating.value) {
                    TextButton(onClick = { creating.value = false }) { Text("收起") }
                } else {
                    TextButton(onClick = { onBack() }) { Text("回去") }
                }
                Spacer(Modifier.width(8.dp))
                // Toggling clears notice so the last create result disappears when the dialog
                // opens or closes.
                PillButton(onClick = {
                    if (busy.value) return@PillButton
                    notice.value = ""
                    creating.value = !creating.value
                }) {
                    Text(
                        if (creating.value) "新建的鱼"
                        else stringResource(R.string.btn_new_fish),
                    )
                }
            }
        }
        // Shown only while err holds a message.
        if (err.value.isNotEmpty()) item { MyFishScreenError(err)(this) }
        when (val list = fishes.value) {
            null -> item { Text("（还在拉我的鱼…）", fontSize = 14.sp, color = sub()) }
            else -> if (list.isEmpty()) item {
                Text("（还没有鱼，先在上面创建一条吧）", fontSize = 14.sp, color = sub())
            } else items(list.size) { i ->
                MyFishItemContent(list, i)
            }
        }
        // 操作结果提示
        if (notice.value.isNotEmpty()) item { MyFishScreenMessage(notice)(this) }
    }

    // The dialog is shown for as long as creating is true, whichever button set it.
    if (creating.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) creating.value = false },
            confirmButton = {
                PillButton(busy = busy.value, onClick = {
                    scope.launch {
                        // Old messages are cleared before the request so a stale success or error
                        // never sits beside the new result.
                        busy.value = true; notice.value = ""; err.value = ""
                        runCatching {
                            val j = withContext(Dispatchers.IO) {
                                // The token travels as the owner field in the body; the third
                                // argument is null, so no Authorization header is sent.
                                chatPostJson("$fishOutBase/fishes", JSONObject().apply {
                                    put("owner", token)
                                    put("name", newName.value)
                                    put("intro", newIntro.value)
                                    put("customPersona", newPersona.value)
                                    put("mode", newMode.value)
                                }, null)
                            }
                            // optJSONObject gives null when the reply has no fish object, which is
                            // why the name below is read through a safe call.
                            val fish = j.optJSONObject("fish")
                            creating.value = false
                            // newMode is not reset, so the next fish is sent with the same mode.
                            newName.value = ""; newIntro.value = ""; newPersona.value = ""
                            notice.value = "「${fish?.optString("name")}」已创建。"
                            onDone()
                            // load launches its own coroutine, so the list refreshes after onDone
                            // has already returned.
                            load()
                        }.onFailure {
                            err.value = chatJsonErr(it, "新建失败")
                        }
                        // Reached after both success and failure because runCatching swallows the
                        // exception, so the button is always re-enabled.
                        busy.value = false
                    }
                }) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { creating.value = false }, enabled = !busy.value) { Text("取消") } },
            title = { Text("创建一条新的鱼") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    QField(newName.value, { newName.value = it }, "名字（1-12 字）")
                    QField(newIntro.value, { newIntro.value = it }, "介绍（可以空着，最多 300 字）", lines = 2)
                    QField(newPersona.value, { newPersona.value = it }, "补充设定（可以空着，最多 800 字）", lines = 3)
                }
            },
        )
    }
}

/**
 * Colour for the muted hint and status texts on this screen.
 */
private fun sub() = textMuted

/**
 * The button is disabled while busy, so a pending create cannot be submitted twice.
 */
@Composable
private fun PillButton(busy: Boolean = false, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) =
    Button(onClick = onClick, enabled = !busy, shape = pillShape, content = content)

/** POST 一段 JSON 到 url，回 JSON；非 2xx 抛出服务端给的原因。 */
private fun chatPostJson(url: String, body: JSONObject, token: String?): JSONObject {
    // Proxy.NO_PROXY makes the request go direct, ignoring any system proxy setting.
    val conn = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
    try {
        // Connect and read each time out after 8 seconds; doOutput is needed before writing the
        // request body.
        conn.requestMethod = "POST"; conn.connectTimeout = 8000; conn.readTimeout = 8000; conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // Reading responseCode sends the request and waits for the status line.
        val code = conn.responseCode
        // errorStream can be null for an error with no body, in which case text falls back to "".
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        // A 400 reply with a JSON reason "x" throws with message x; a non-JSON body or an empty
        // reason gives "HTTP 400" instead.
        if (code !in 200..299) throw RuntimeException(runCatching { JSONObject(text).optString("reason") }.getOrNull().orEmpty().ifEmpty { "HTTP $code" })
        // A blank 2xx body becomes an empty JSONObject rather than a parse error, so callers get
        // null from optJSONObject.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally { conn.disconnect() }
}

/**
 * Falls back to the given text when the throwable carries no message.
 */
private fun chatJsonErr(e: Throwable, fallback: String): String = e.message ?: fallback
