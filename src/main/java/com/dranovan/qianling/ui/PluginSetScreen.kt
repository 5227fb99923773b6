/*
 * Shows the stored talk plugins as a list where each one can be switched on or off, edited in a
 * dialog or deleted, and lets the user import more from a picked document. Every write goes
 * through TalkPluginStore, and the screen then calls reload, which re-reads the whole list into
 * state instead of patching it. Imports read the file on the IO dispatcher and pass the text to
 * importPlugins, which parses the JSON and upserts each entry that has content. Editing keeps the
 * plugin being changed plus separate name and content drafts, and the dialog shows while that
 * plugin is non-null.
 */
package com.dranovan.qianling.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.TalkPlugin
import com.dranovan.qianling.data.TalkPluginStore
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.screenPadding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun PluginSetScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State object, not only delegated, so it can be handed to PluginDeleteAction along
    // with msgState; the store is read once, on first composition.
    val pluginsState = remember { mutableStateOf(TalkPluginStore.list(ctx)) }
    var plugins by pluginsState
    var editing by remember { mutableStateOf<TalkPlugin?>(null) }
    var name by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    val msgState = remember { mutableStateOf("") }
    var msg by msgState

    // Called after each write so the list reflects what the store now holds.
    fun reload() {
        plugins = TalkPluginStore.list(ctx)
    }

    // A null uri means the picker was cancelled, and then nothing happens.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) scope.launch {
            // Read the picked document off the main thread and import what it contains.
            val n = withContext(Dispatchers.IO) {
                // runCatching turns any failure to open or read the document into null, which is
                // treated as zero imports.
                val raw = runCatching {
                    ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                }.getOrNull()
                if (raw == null) 0 else importPlugins(ctx, raw)
            }
            // A count of 0 covers an unreadable file, unparsable JSON and a file with no entries
            // that have content.
            msg = if (n > 0) "导入了 $n 个插件" else "没有可导入的插件"
            reload()
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = screenPadding().dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("返回") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { pick.launch(arrayOf("*/*")) }) { Text("导入") }
            }
        }

        // The message stays until another action replaces it.
        if (msg.isNotEmpty()) { item { Text(msg) } }

        // Rows are keyed by plugin id, so ids must be unique within the list.
        if (plugins.isEmpty()) {
            item { Text("还没有插件") }
        } else items(plugins, key = { it.id }) { p ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, Modifier.weight(1f))
                // Writes a copy with only enabled changed; the switch shows the new state only
                // after reload reads it back.
                Switch(checked = p.enabled, onCheckedChange = {
                    TalkPluginStore.upsert(ctx, TalkPlugin(p.id, p.name, p.content, it))
                    reload()
                })
                // The drafts are filled before editing is set, so the dialog opens with the
                // current values.
                TextButton(onClick = {
                    name = p.name
                    content = p.content
                    editing = p
                }) { Text("改") }
                TextButton(onClick = PluginDeleteAction(ctx, p, msgState, pluginsState)) { Text("删") }
            }
        }

        item { Spacer(Modifier.height(24.dp)) }
    }

    if (editing != null) {
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(onClick = click@{
                    // Guards against a click arriving after editing was cleared.
                    val ed = editing ?: return@click
                    // Keeps the id and enabled flag from when editing began and saves the trimmed
                    // drafts; Save is enabled only while the trimmed content is non-empty.
                    TalkPluginStore.upsert(ctx, TalkPlugin(ed.id, name.trim(), content.trim(), ed.enabled))
                    msg = "改好了"; editing = null; reload()
                }, enabled = content.trim().isNotEmpty()) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } },
            title = { Text("编辑插件") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    QField(name, { name = it }, "名字，比如「爱撒娇」「慢热」")
                    QField(content, { content = it }, "说话方式：语气、口癖、习惯、要守的规矩…", lines = 5)
                    QHint("这段会拼进伙伴的提示词，它回话时会照做。")
                }
            },
        )
    }
}

/**
 * Accepts a JSON array of plugins, an object holding a "plugins" array, or a single plugin object.
 * Returns how many plugins with non-blank content were stored.
 */
internal fun importPlugins(ctx: Context, raw: String): Int {
    val trimmed = raw.trim()
    val arr = runCatching {
        // Example: {"plugins":[...]} yields that array, while {"name":"a","content":"b"} has no
        // "plugins" key and is wrapped as a one-element array; any parse error returns 0.
        if (trimmed.startsWith("[")) JSONArray(trimmed)
        else {
            val obj = JSONObject(trimmed)
            obj.optJSONArray("plugins") ?: JSONArray().put(obj)
        }
    }.getOrNull() ?: return 0
    var n = 0
    for (i in 0 until arr.length()) {
        // Entries that are not objects are skipped.
        val o = arr.optJSONObject(i) ?: continue
        val text = o.optString("content").trim()
        if (text.isEmpty()) continue
        // A blank or missing id gets a fresh one from newId; a given id is passed through as is,
        // and enabled defaults to true.
        TalkPluginStore.upsert(ctx, TalkPlugin(
            id = o.optString("id").ifBlank { TalkPluginStore.newId() },
            name = o.optString("name").ifBlank { "导入的插件" },
            content = text,
            enabled = o.optBoolean("enabled", true),
        ))
        n++
    }
    // Example: an array holding one valid plugin, one with blank content and one number returns 1.
    return n
}
