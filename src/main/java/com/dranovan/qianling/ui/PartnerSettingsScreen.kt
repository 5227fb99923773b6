/*
 * Compose screen for managing partners: it lists them, opens a partner's profile or reply
 * settings, creates new partners, and keeps the model key and name on the device with a connection
 * test. All state lives in remembered variables inside PartnerSettingsScreen, and load() refreshes
 * the list on the IO dispatcher. When profileFish, showPlugins or activeFish is set (checked in
 * that order), a full sub-screen replaces the list through an early return. The create, model and
 * picker dialogs draw over the list whenever their flags are true. Creating a partner, editing or
 * deleting one in its profile, and saving reply settings all reload the list.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.MaterialTheme
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.LocalLlm
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.screenPadding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Partner list (tap → profile), new partner, model settings and
 *  the partner's own independent reply settings. */
@Composable
fun PartnerSettingsScreen(token: String, onBack: () -> Unit, onFinished: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var showCreate by remember { mutableStateOf(false) }
    var showEdit by remember { mutableStateOf(false) }
    var apiKey by remember { mutableStateOf(Prefs.modelKey(context)) }
    // A blank saved name falls back to the Flash preset, so the dialog opens with that button
    // already checked.
    var modelName by remember { mutableStateOf(Prefs.modelName(context).ifBlank { "deepseek-v4-flash" }) }
    var testing by remember { mutableStateOf(false) }
    var testMsg by remember { mutableStateOf("") }
    var showPlugins by remember { mutableStateOf(false) }
    var activeFish by remember { mutableStateOf<FishItem?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    // null means the first load has not finished yet, which shows the loading hint; an empty list
    // instead offers the create button.
    var fishes by remember { mutableStateOf<List<FishItem>?>(null) }
    var profileFish by remember { mutableStateOf<FishItem?>(null) }
    var newName by remember { mutableStateOf("") }
    var newIntro by remember { mutableStateOf("") }
    var newPersona by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }

    // Replaces fishes on success and closes the open profile if its id is no longer in the new
    // list, for example after a delete. On failure only msg changes, so fishes keeps its previous
    // value, and a failed first load leaves the loading hint showing.
    fun load() {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadPartnerFishes(token) } }
                .onSuccess {
                    fishes = it
                    if (profileFish != null && it.none { f -> f.id == profileFish?.id }) {
                        profileFish = null
                    }
                }
                .onFailure { msg = it.message ?: "拉不到伙伴" }
        }
    }

    // 用填的 key 和模型名探一下模型服务（GET {地址}/models）；不通时抛出服务端给的原因。
    fun testModel(key: String, name: String) {
        // Blocks the calling thread; it is only called inside withContext(Dispatchers.IO) from the
        // test button. Exceptions thrown by LocalLlm.models pass through to that caller's
        // runCatching.
        val names = LocalLlm.models(LocalLlm.base(context), key)
        // A working key can still fail here: if the service lists only "deepseek-v4-flash" and Pro
        // is selected, this throws "没有这个模型：deepseek-v4-pro".
        if (name !in names) throw RuntimeException("没有这个模型：$name")
    }

    // Keyed on token, so a new token triggers a fresh load.
    LaunchedEffect(token) { load() }

    // The early returns skip the list and every dialog, but the dialog flags keep their values, so
    // an open dialog reappears once the sub-screen closes.
    profileFish?.let { fish ->
        PartnerProfileScreen(
            token,
            fish,
            { profileFish = null },
            { profileFish = null; msg = "改好了"; load() },
            { profileFish = null; msg = "删掉了"; load() },
        )
        return
    }
    if (showPlugins) {
        PluginSetScreen({ showPlugins = false })
        return
    }
    activeFish?.let { fish ->
        PartnerActiveScreen(token, fish, { activeFish = null }, { activeFish = null; msg = "回话设置存好了"; load() })
        return
    }

    LazyColumn(
        Modifier.fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(screenPadding().dp, 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { QHeader("伙伴", back = "设置", onBack = { onBack() }) }
        if (msg.isNotEmpty()) item { Text(msg) }
        // Copied into a local val so the when branches can smart-cast it, since the delegated var
        // cannot be smart-cast.
        val list = fishes
        when {
            list == null -> item { QHint("（加载中…）") }
            list.isEmpty() -> item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    QHint("还没有伙伴")
                    SecondaryButton("加伙伴", onClick = { showCreate = true })
                }
            }
            else -> items(list) { fish ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { profileFish = fish }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AvatarImage(fish.avatar, 28.dp, "🐟")
                    Spacer(Modifier.width(10.dp))
                    Text(fish.name.ifEmpty { "无名" }, fontSize = 15.sp)
                }
            }
        }
        item {
            SecondaryButton("伙伴回话", onClick = {
                if (fishes.isNullOrEmpty()) msg = "还没有伙伴" else showPicker = true
            })
        }
        item { SecondaryButton("模型设置", onClick = { showEdit = true }) }
        item { SecondaryButton("插件", onClick = { showPlugins = true }) }
        item { QHint("伙伴的回话设置各自独立。") }
    }

    if (showCreate) {
        AlertDialog(
            onDismissRequest = { if (!busy) showCreate = false },
            confirmButton = {
                TextButton(onClick = {
                    if (newName.trim().isEmpty()) {
                        msg = "取个名字吧"
                        return@TextButton
                    }
                    busy = true
                    scope.launch {
                        runCatching {
                            withContext(Dispatchers.IO) { Api.createFish(token, newName, newIntro, newPersona) }
                        }
                            .onSuccess { msg = ""; showCreate = false; load(); onFinished() }
                            .onFailure { msg = it.message ?: "创建失败" }
                        // Runs after both outcomes, because runCatching turns a failure into a
                        // value instead of leaving the coroutine early.
                        busy = false
                    }
                }, enabled = !busy) { Text("加伙伴") }
            },
            dismissButton = {
                TextButton(onClick = { showCreate = false }, enabled = !busy) { Text("取消") }
            },
            title = { QH1("加一条鱼") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    QField(newName, { newName = it }, "名字（1-12 字）")
                    QField(newIntro, { newIntro = it }, "介绍（可以空着，最多 300 字）", lines = 2)
                    QField(newPersona, { newPersona = it }, "补充设定（可以空着，最多 800 字）", lines = 3)
                }
            },
        )
    }

    if (showEdit) {
        AlertDialog(
            onDismissRequest = { if (!testing) showEdit = false },
            confirmButton = {
                TextButton(onClick = {
                    Prefs.saveModel(context, apiKey.trim(), modelName.trim())
                    showEdit = false
                    msg = "模型设置存好了"
                }, enabled = !testing) { Text("存") }
            },
            dismissButton = {
                TextButton(onClick = {
                    testing = true
                    testMsg = ""
                    scope.launch {
                        // The result becomes the dialog's hint text: "通了" on success, or "没通："
                        // followed by the exception message, or nothing after the colon when that
                        // message is null.
                        testMsg = runCatching {
                            withContext(Dispatchers.IO) { testModel(apiKey.trim(), modelName.trim()) }
                        }.fold({ "通了" }, { "没通：${it.message ?: ""}" })
                        testing = false
                    }
                }, enabled = !testing) { Text("测一下") }
            },
            title = { QH1("模型设置") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    QField(apiKey, { apiKey = it }, "API Key（sk-…）", password = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The check mark needs an exact string match, so any name other than the
                        // two presets shows neither button checked.
                        OutlinedButton(onClick = { modelName = "deepseek-v4-flash" }) {
                            Text(if (modelName == "deepseek-v4-flash") "✓ Flash" else "Flash")
                        }
                        OutlinedButton(onClick = { modelName = "deepseek-v4-pro" }) {
                            Text(if (modelName == "deepseek-v4-pro") "✓ Pro" else "Pro")
                        }
                    }
                    QHint("地址默认 https://api.deepseek.com/v1，只存在这台手机上。")
                    // A message is shown as an error only when it starts with "没", which matches
                    // the failure text built above.
                    if (testMsg.isNotEmpty()) QHint(testMsg, isError = testMsg.startsWith("没"))
                }
            },
        )
    }

    if (showPicker) {
        // The null fallback keeps the call type-safe, though the picker only opens after the
        // button has checked that the list is not empty.
        PickFishDialog(fishes ?: emptyList(), { activeFish = it; showPicker = false }, { showPicker = false })
    }
}

/**
 * Dialog with one tappable row per partner and no confirm button: a tap hands that partner to
 * onPick, and the caller then opens its reply settings. The rows use the same avatar and "无名"
 * fallback as the main list.
 */
@Composable
private fun PickFishDialog(fishes: List<FishItem>, onPick: (FishItem) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { QH1("伙伴回话") },
        text = {
            Column {
                fishes.forEach { fish ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { onPick(fish) }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AvatarImage(fish.avatar, 28.dp, "🐟")
                        Spacer(Modifier.width(10.dp))
                        Text(fish.name.ifEmpty { "无名" }, fontSize = 15.sp)
                    }
                }
            }
        },
    )
}

/** 页首：返回（写着上一页的名字）+ 标题。 */
@Composable
private fun QHeader(title: String, back: String, onBack: () -> Unit) {
    Column {
        TextButton(onClick = onBack) { Text("← $back") }
        QH1(title)
    }
}

@Composable
private fun QH1(text: String) {
    // Title text used by the header and by every dialog on this screen, styled from the current
    // theme's headlineSmall.
    Text(text, style = MaterialTheme.typography.headlineSmall)
}

@Composable
private fun SecondaryButton(text: String, onClick: () -> Unit) {
    // Full-width outlined button used for every action row on the list.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
}
