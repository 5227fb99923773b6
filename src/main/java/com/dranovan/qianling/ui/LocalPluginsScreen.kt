/*
 * Lists the plugin files reported by BrainRunner as cards, lets the user read or delete each one,
 * and opens a full-screen settings page for plugins whose metadata carries a non-empty ui array.
 * Metadata is fetched once on first composition and indexed by plugin key. openSettings fills the
 * shared settingsVals map from saved config and field defaults, then sets settingsKey, which swaps
 * the list for PluginSettingsPage. SettingRow edits that map in place, and saving writes every
 * entry back through savePluginConfig. The view and delete dialogs show only while their nullable
 * state is non-null.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMain
import com.dranovan.qianling.ui.theme.textMuted
import com.dranovan.qianling.workbench.BrainRunner
import kotlin.math.roundToInt

@Composable
fun LocalPluginsScreen(ctx: Context, onBack: () -> Unit) {
    val runner = remember { BrainRunner.get(ctx) }
    // Read once on first composition; it is re-read only after a delete.
    var files by remember { mutableStateOf(runner.pluginFiles()) }
    // Holds file name to file text while the view dialog is open.
    var viewing by remember { mutableStateOf<Pair<String, String>?>(null) }
    var deleting by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf("") }
    // Keyed by each entry's "key"; an entry without one lands under the empty string, and a later
    // duplicate overwrites an earlier one.
    var metaIdx by remember { mutableStateOf<Map<String, org.json.JSONObject>>(emptyMap()) }
    // 子页状态：非 null 就显示插件设置子页
    var settingsKey by remember { mutableStateOf<String?>(null) }
    var settingsUi by remember { mutableStateOf<List<org.json.JSONObject>>(emptyList()) }
    // A state map, so writes from SettingRow recompose the rows; openSettings fills it, SettingRow
    // edits it and onSave reads it.
    val settingsVals = remember { mutableStateMapOf<String, Any?>() }

    // Runs once per screen; if the runner is not running or the call throws, metaIdx stays empty
    // and every card offers only view and delete.
    LaunchedEffect(Unit) {
        if (runner.isRunning) {
            runCatching {
                val arr = runner.pluginsMeta()
                val m = mutableMapOf<String, org.json.JSONObject>()
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { m[it.optString("key")] = it }
                metaIdx = m
            }
        }
    }

    // ── 设置子页：把插件的设置面板单开一页 ──
    settingsKey?.let { ck ->
        val pname = metaIdx[ck]?.optString("label")?.ifEmpty { ck } ?: ck
        // The title falls back to the key when the label is missing or empty.
        val pdesc = metaIdx[ck]?.optString("desc").orEmpty()
        // onSave writes every map entry, untouched defaults included, keeping each value's type
        // (Int, Boolean or String).
        PluginSettingsPage(
            key = ck, title = pname, desc = pdesc,
            list = settingsUi, map = settingsVals,
            onBack = { settingsKey = null },
            onSave = {
                // 用本地 map 取值
                val obj = org.json.JSONObject()
                for ((k, v) in settingsVals) obj.put(k, v)
                runner.savePluginConfig(ck, obj); settingsKey = null
                msg = "保存了 $ck 的设置，回工作台说一句就生效"
            },
        )
        // Returning skips the list and dialogs while the page is shown; remembered state survives,
        // so Back restores the list with the new message.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = screenPadding().dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = PluginManagerLabels.backLabel)
        }
        Text("插件管理器", style = MaterialTheme.typography.headlineSmall)
        QHint("手机脑里装的插件 · 带设置面板的点「设置」直接调；工作台写的也会在这里")
        Spacer(Modifier.height(6.dp))

        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // The message item below still renders when the list is empty.
            if (files.isEmpty()) item { Text("还没有插件", color = textMuted) }
            // The card title is the file name with ".brain" appended, e.g. "foo.mjs" becomes
            // "foo.mjs.brain".
            items(files) { f ->
                FormCard("$f.brain") {
                    // Metadata is keyed by the file name without ".mjs"; plugins without an entry
                    // show only view and delete.
                    metaIdx[f.removeSuffix(".mjs")]?.let { m ->
                        val d = m.optString("desc")
                        if (d.isNotEmpty()) Text(d, color = textMuted,
                            style = MaterialTheme.typography.bodySmall)
                        // 作者与版本，没写就不显示这一行
                        val byline = listOfNotNull(
                            m.optString("who").takeIf { it.isNotEmpty() }?.let { "© $it" },
                            m.optString("version").takeIf { it.isNotEmpty() }?.let { "v$it" },
                        ).joinToString(" · ")
                        // Example: who "A" and version "1.2" give "© A · v1.2"; only a version
                        // gives "v1.2".
                        if (byline.isNotEmpty()) Text(byline, color = textMuted,
                            style = MaterialTheme.typography.bodySmall)
                        val ui = m.optJSONArray("ui")
                        // openSettings still does nothing if no element of the array is an object.
                        if (ui != null && ui.length() > 0) {
                            QButton("设置") { openSettings(settingsVals, runner, { settingsUi = it }, { settingsKey = it }, f.removeSuffix(".mjs"), m) }
                        }
                    }
                    QButton("查看") {
                        // A read failure is caught and the dialog shows the fallback text instead
                        // of crashing.
                        viewing = f to (runCatching { runner.readPluginFile(f) }.getOrDefault("读不了"))
                    }
                    QButton("删除") { deleting = f }
                }
            }
            // Kept as the last item so status messages appear below the cards.
            item { if (msg.isNotEmpty()) FormHint(msg) }
        }
    }

    viewing?.let { (n, code) ->
        AlertDialog(
            onDismissRequest = { viewing = null },
            confirmButton = { TextButton(onClick = { viewing = null }) { Text("关") } },
            title = { Text(n, style = MaterialTheme.typography.titleSmall) },
            text = { Column(Modifier.height(320.dp).verticalScroll(rememberScrollState())) {
                // Long files scroll inside the fixed 320dp area.
                Text(code, fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall) } }
        )
    }

    // Confirming deletes at once, then re-reads the list so the card disappears.
    deleting?.let { name ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    runner.deletePluginFile(name)
                    deleting = null
                    files = runner.pluginFiles()
                    msg = "删了 $name"
                }) { Text("删") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("算了") } },
            title = { Text("删掉 $name？") },
            text = { Text("删了就没了") }
        )
    }
}

/** 插件设置子页：header + 单列表单（分组标题 + SettingRow），独占全屏。 */
@Composable
private fun PluginSettingsPage(
    key: String, title: String, desc: String,
    list: List<org.json.JSONObject>,
    map: MutableMap<String, Any?>,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    // 按声明顺序把扁平 ui 列表切成"标题 + 其下字段"的 section，渲染成分组卡片。
    val sections = remember(list) {
        // Example: [text a, group "Net", slider b, switch c] becomes ("" to [a]) and ("Net" to [b,
        // c]).
        val out = mutableListOf<Pair<String, MutableList<org.json.JSONObject>>>()
        var curTitle = ""; var curFields = mutableListOf<org.json.JSONObject>()
        for (o in list) {
            // "kind" wins over "type"; with neither, the entry is treated as text.
            val k = o.optString("kind").ifEmpty { o.optString("type", "text") }
            if (k == "group") {
                // A group followed directly by another group, or by nothing, yields no section, so
                // its title is dropped.
                if (curFields.isNotEmpty()) out += curTitle to curFields
                curTitle = o.optString("label"); curFields = mutableListOf()
            } else curFields += o
        }
        // Flushes the fields after the last group marker.
        if (curFields.isNotEmpty()) out += curTitle to curFields
        out
    }
    Column(
        modifier = Modifier.fillMaxSize()
            .statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = screenPadding().dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←", color = textMuted) }
            Spacer(Modifier.weight(1f))
            // Closing the page on save is left to onSave, which clears settingsKey.
            TextButton(onClick = onSave) { Text("保存", color = accent) }
        }
        Text(title, style = MaterialTheme.typography.headlineSmall)
        if (desc.isNotEmpty()) QHint(desc)
        // The raw key is shown under the description.
        QHint(key)
        Spacer(Modifier.height(8.dp))
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),   // 分组卡片之间留空
        ) {
            // Fields declared before any group have an empty title and get the fallback card
            // title.
            items(sections.size) { i ->
                val (t, fields) = sections[i]
                // 一组一张卡片，组名当分组抬头
                FormCard(t.ifEmpty { "设置" }) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (f in fields) SettingRow(f, map)
                    }
                }
            }
            // Bottom space so the last card can scroll clear of the screen edge.
            item { Spacer(Modifier.height(40.dp)) }
        }
    }
}

@Composable
internal fun SettingRow(f: org.json.JSONObject, map: MutableMap<String, Any?>) {
    // Entries without a key render nothing, matching openSettings, which never stores them.
    val k = f.optString("key"); if (k.isEmpty()) return
    val t = f.optString("kind").ifEmpty { f.optString("type", "text") }
    val label = f.optString("label").ifEmpty { k }
    val desc = f.optString("desc")
    when (t) {
        "switch", "bool" -> Row(Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text(label); if (desc.isNotEmpty()) QHint(desc) }
            // A missing or non-Boolean value shows as off; toggling stores a Boolean.
            Switch(checked = map[k] as? Boolean ?: false,
                onCheckedChange = { map[k] = it })
        }
        "slider" -> {
            // Example: min 10 with no max gives 100; min 10 with max 5 gives 11.
            val min = f.optInt("min", 0); val max = f.optInt("max", 100).coerceAtLeast(min + 1)  // 保证 max > min
            // Only an Int in the map is used; any other value falls back to "default", then to
            // min.
            val vInt = map[k] as? Int ?: f.optInt("default", min)
            Column(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth()) {
                    Text(label, Modifier.weight(1f)); Text("$vInt", color = accent, style = MaterialTheme.typography.bodyMedium) }
                // Out-of-range values are clamped for display only; dragging stores a rounded Int,
                // e.g. 42.6 becomes 43.
                Slider(value = vInt.toFloat().coerceIn(min.toFloat(), max.toFloat()), onValueChange = { map[k] = it.roundToInt() },
                    valueRange = min.toFloat()..max.toFloat())
                if (desc.isNotEmpty()) QHint(desc)
            }
        }
        "select" -> {
            // toString lets a saved Int 3 match the option value "3".
            val cur = map[k]?.toString()
            // A missing options array has length 0, so the !! lookup only runs when the array
            // exists.
            // An option is a [value, label] pair or a plain value shown as itself.
            val opts = (0 until f.optJSONArray("options").let{ it?.length()?:0 }).map{ f.optJSONArray("options")!!.let { a -> a.optJSONArray(it)?.let { o -> o.optString(0) to o.optString(1) } ?: (a.optString(it) to a.optString(it)) } }
            Text(label, color = textMuted, style = MaterialTheme.typography.bodySmall)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                opts.forEach { (opt, name) ->
                    val sel = cur == opt
                    // A tap always stores the option value as a String.
                    Text(name, modifier = Modifier.clickable { map[k] = opt }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = if (sel) accent else textMain)
                }
            }
        }
        // number 存整数，转不了（清空、只打了负号）先存原文；其余按原文存
        "number", "textarea", "text" -> {
            // Example: "12" is stored as Int 12, while "-" or "" stays a String until it parses.
            QField(value = map[k]?.toString() ?: "",
                onChange = { map[k] = if (t == "number") it.toIntOrNull() ?: it else it }, placeholder = label)
            if (desc.isNotEmpty()) QHint(desc)
        }
        else -> QField(value = map[k]?.toString() ?: "",
            onChange = { map[k] = it }, placeholder = label)
    }
}

/**
 * Loads one plugin's settings into the shared map and opens the settings page; the caller passes
 * the state setters.
 */
internal fun openSettings(map: MutableMap<String, Any?>, runner: BrainRunner,
    setUi: (List<org.json.JSONObject>) -> Unit, setKey: (String?) -> Unit,
    key: String, meta: org.json.JSONObject) {
    // 扁平 ui 数组，"group" 标记分节
    val list = mutableListOf<org.json.JSONObject>()
    meta.optJSONArray("ui")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let(list::add) }
    // No object fields means no page to open, so the state is left untouched.
    if (list.isEmpty()) return
    // Clearing first keeps a previously opened plugin's values from being saved under this key.
    map.clear()
    // The whole config is loaded and this plugin's object picked by key; it may be absent.
    val saved = runner.loadPluginConfig().optJSONObject(key)
    for (f in list) {
        val k = f.optString("key"); if (k.isEmpty()) continue
        val t = f.optString("kind").ifEmpty { f.optString("type", "text") }
        // A saved value wins; otherwise the field default, e.g. a slider without "default" gets 0
        // and a select gets "".
        val v: Any? = saved?.opt(k) ?: when (t) {
            "number","slider" -> f.optInt("default", 0)
            "switch","bool" -> f.optBoolean("default", false)
            else -> f.optString("default")
        }
        map[k] = v
    }
    // The fields are set before the key, so the page has its form when it first shows.
    setUi(list); setKey(key)
}

/** 一张带标题的表单卡片。 */
@Composable
private fun FormCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Every card spans the width, with 5dp above and below between cards.
    QianlingCard(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

/**
 * A text button drawn in the accent color, used for the card actions.
 */
@Composable
private fun QButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label, color = accent) }
}

/**
 * A hint with vertical padding, used for the status message at the end of the list.
 */
@Composable
private fun FormHint(text: String) {
    QHint(text, Modifier.padding(vertical = 6.dp))
}
