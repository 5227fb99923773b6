/*
 * Shows the user's assistants, and for the selected one lets the user switch plugins on and off
 * and edit each plugin's settings form. On entry the screen loads the plugin catalog with its
 * defaults and the assistant list, then selects the first assistant, which triggers loading that
 * assistant's enabled set and config. All state lives in remembered holders in PluginManagerScreen
 * and is handed down as MutableState so child composables can write back. Each switch flip or form
 * edit updates those holders and then calls save, which sends the full enabled list and config for
 * the selected assistant.
 */
package com.dranovan.qianling.ui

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.PluginItem
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Plugin / feature-toggle manager, configured per assistant. */
@Composable
fun PluginManagerScreen(token: String, onBack: () -> Unit) {
    // Null means the catalog has not loaded yet, and PluginList draws nothing until it is set.
    val cats = remember { mutableStateOf<List<PluginItem>?>(null) }
    // Maps each plugin key to its default JSON; only that object's "ui" array is read here, to
    // build the settings form.
    val pluginDefaults = remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    val fishes = remember { mutableStateOf<List<FishItem>?>(null) }
    // The selected assistant's id, which keys the second LaunchedEffect, so changing it reloads
    // that assistant's switches and config.
    val fishId = remember { mutableStateOf<String?>(null) }
    val enabled = remember { mutableStateOf<Set<String>>(emptySet()) }
    val config = remember { mutableStateOf(JSONObject()) }
    // Key of the single plugin row whose settings form is open, so opening one row closes any
    // other.
    val expanded = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    LaunchedEffect(token) {
        try {
            // Each catalog entry is a pair of PluginItem and its default JSON; with duplicate
            // keys, associate keeps the last pair.
            val catalog = withContext(Dispatchers.IO) { Api.pluginsWithDefaults(token) }
            cats.value = catalog.map { it.first }
            pluginDefaults.value = catalog.associate { it.first.key to it.second }
            // The assistant list is fetched only after the catalog succeeds, so a catalog failure
            // leaves the list showing "加载中…" with the error below.
            val (_, list) = withContext(Dispatchers.IO) { Api.me(token) }
            fishes.value = list
            // An empty assistant list leaves the id null, so no per-assistant load runs.
            fishId.value = list.firstOrNull()?.id
        } catch (e: Exception) { msg.value = e.message ?: "加载失败" }
    }
    // Because this effect is keyed on the id, a new selection cancels any load still running for
    // the previous assistant.
    LaunchedEffect(fishId.value) {
        val id = fishId.value ?: return@LaunchedEffect
        try {
            val (en, cfg) = withContext(Dispatchers.IO) { Api.fishPlugins(token, id) }
            // Converting to a set drops duplicate keys from the server list.
            enabled.value = en.toSet(); config.value = cfg
        } catch (e: Exception) {
            // Unread switches are not saved over the real ones: the assistant is unselected (tapping
            // it again retries) and the error shows.
            enabled.value = emptySet(); config.value = JSONObject(); fishId.value = null
            msg.value = e.message ?: "插件设置读不到"
        }
    }

    // imePadding keeps the settings text fields above the on-screen keyboard.
    LazyColumn(
        Modifier.fillMaxSize().imePadding().padding(horizontal = screenPadding().dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { BackHeader(onBack) }
        item { FishList(fishes, fishId) }
        item { PluginList(cats, enabled, pluginDefaults, scope, token, fishId, config, msg, expanded) }
        item { MessageBar(msg) }
    }
}

@Composable
private fun BackHeader(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack, content = PluginManagerLabels.backLabel)
        Text("插件 / 功能开关", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun FishList(fishes: MutableState<List<FishItem>?>, fishId: MutableState<String?>) {
    // The null and empty cases are separate, so "loading" and "no assistants" show different text.
    val l = fishes.value
    when {
        l == null -> Text("加载中…", color = textMuted)
        l.isEmpty() -> Text("没有可用的助手", color = textMuted)
        else -> { Text("为哪个助手配置：", color = textMuted); l.forEach { FishRow(it, fishId) } }
    }
}

@Composable
private fun FishRow(f: FishItem, fishId: MutableState<String?>) {
    // Tapping the assistant that is already selected writes the same id, so the effect key does
    // not change and nothing reloads.
    Row(Modifier.fillMaxWidth().clickable{fishId.value=f.id}.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("●", color = if(fishId.value==f.id) accent else textMuted, modifier = Modifier.padding(end = 8.dp))
        Text(f.name, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun PluginList(
    cats: MutableState<List<PluginItem>?>, enabled: MutableState<Set<String>>,
    pluginDefaults: MutableState<Map<String, JSONObject>>,
    scope: CoroutineScope, token: String,
    fishId: MutableState<String?>, config: MutableState<JSONObject>, msg: MutableState<String>,
    expanded: MutableState<String?>,
) {
    val list = cats.value
    // Before the catalog arrives, no plugin rows are drawn.
    if (list == null) return
    list.forEach { c ->
        val key = c.key; val on = enabled.value.contains(key)
        val open = expanded.value == key
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().clickable { expanded.value = if (open) null else key }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(if (open) "▾" else "▸", color = textMuted,
                    modifier = Modifier.padding(end = 8.dp))
                Column(Modifier.weight(1f)) {
                    Text(c.label, style = MaterialTheme.typography.bodyLarge)
                    if (c.desc.isNotEmpty())
                        Text(c.desc, color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
                // The switch shows membership in the enabled set; toggle flips it and saves at
                // once.
                Switch(checked = on, onCheckedChange = {
                    toggle(enabled, scope, fishId, token, config, msg, key)
                })
            }
            // A plugin with no "ui" array, or an empty one, still shows the arrow but opens no
            // form.
            val fields = pluginDefaults.value[key]?.optJSONArray("ui")
            if (open && fields != null && fields.length() > 0) {
                Column(
                    Modifier.fillMaxWidth().padding(start = 20.dp, bottom = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // If config has no entry for this plugin, an empty object is passed, so every
                    // field shows its schema default.
                    PluginUiEditor(fields, config.value.optJSONObject(key) ?: JSONObject()) { id, value ->
                        val newCfg = JSONObject(config.value.toString())
                        // The plugin's sub-object is created on its first edit.
                        val o = newCfg.optJSONObject(key) ?: JSONObject().also { newCfg.put(key, it) }
                        o.put(id, value)
                        config.value = newCfg
                        // Each edit saves immediately, so every keystroke or slider step sends a
                        // request.
                        save(scope, fishId, token, enabled, config, msg)
                    }
                }
            }
        }
    }
}

/** Render a plugin's `ui` schema into form widgets. Supported field kinds are
 *  text/textarea/number/select/slider/switch/group; values are reported via [onPut]. */
@Composable
internal fun PluginUiEditor(fields: JSONArray, vals: JSONObject, onPut: (String, Any) -> Unit) {
    // Which select dropdown is currently open (by field key).
    val openSel = remember { mutableStateOf<String?>(null) }
    // Fields render in array order; entries that are not objects are skipped, and unknown kinds
    // render nothing.
    for (i in 0 until fields.length()) {
        val f = fields.optJSONObject(i) ?: continue
        val kind = f.optString("kind")
        val id = f.optString("key")
        val label = f.optString("label")
        val help = f.optString("desc")
        when (kind) {
            "text", "number", "textarea" -> {
                // A stored value wins over the default, even when it is an empty string.
                val cur = if (vals.has(id)) vals.optString(id) else f.optString("default")
                QField(cur, {
                    // For number fields, text that parses as an Int is stored as a number and
                    // anything else as raw text, e.g. "12" gives 12 and "1a" stays "1a".
                    onPut(id, if (kind == "number") (it.toIntOrNull() ?: it) else it)
                }, label, lines = if (kind == "textarea") 3 else 1)
                if (help.isNotEmpty())
                    Text(help, color = textMuted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
            }
            "select" -> {
                val opts = f.optJSONArray("options") ?: JSONArray()
                val cur = if (vals.has(id)) vals.optString(id) else f.optString("default")
                // Options are [value, label] arrays, and the label of the matching value is shown;
                // e.g. cur "a" with [["a","Alpha"]] shows "Alpha". With no match the raw value
                // shows, and an empty value shows "选择".
                var disp = cur
                for (k in 0 until opts.length()) {
                    val o = opts.optJSONArray(k); if (o != null && o.optString(0) == cur) disp = o.optString(1)
                }
                Box(contentAlignment = Alignment.TopStart) {
                    // openSel is shared by all select fields in this form, so opening one dropdown
                    // closes the others.
                    Row(Modifier.fillMaxWidth().clickable { openSel.value = if (openSel.value == id) null else id }
                        .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        Text((disp.ifEmpty { "选择" }) + " ▾", color = accent,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                    DropdownMenu(expanded = openSel.value == id, onDismissRequest = { openSel.value = null }) {
                        for (k in 0 until opts.length()) {
                            val o = opts.optJSONArray(k) ?: continue
                            DropdownMenuItem(
                                text = { Text(o.optString(1)) },
                                onClick = { onPut(id, o.optString(0)); openSel.value = null }
                            )
                        }
                    }
                }
            }
            "slider" -> {
                // Missing min and max default to 0 and 100.
                val v = if (vals.has(id)) vals.optInt(id) else f.optInt("default", 0)
                val mn = f.optInt("min", 0); val mx = f.optInt("max", 100)
                // The label shows the stored value unclamped, so a stored 150 with max 100 reads
                // 150 while the thumb sits at 100.
                Text("$label：$v", style = MaterialTheme.typography.bodyLarge)
                // When max is not above min, only the label is drawn and no slider appears.
                if (mx > mn) Slider(value = v.coerceIn(mn, mx).toFloat(),
                    onValueChange = { onPut(id, it.toInt()) }, valueRange = mn.toFloat()..mx.toFloat())
            }
            "switch" -> {
                val b = if (vals.has(id)) vals.optBoolean(id) else f.optBoolean("default", false)
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(label, style = MaterialTheme.typography.bodyLarge)
                        if (help.isNotEmpty())
                            Text(help, color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(checked = b, onCheckedChange = { onPut(id, it) })
                }
            }
            "group" -> {
                // A group is only a heading and stores no value.
                Spacer(Modifier.height(10.dp))
                Text(label, style = MaterialTheme.typography.titleSmall)
                if (help.isNotEmpty())
                    Text(help, color = textMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun MessageBar(msg: MutableState<String>) {
    Text(msg.value, color = textMuted)
}

internal fun save(scope: CoroutineScope, fishId: MutableState<String?>, token: String, enabled: MutableState<Set<String>>,
                 config: MutableState<JSONObject>, msg: MutableState<String>) {
    // With no assistant selected, nothing is sent, and the change stays only in local state.
    val fid = fishId.value ?: return
    // Each save runs in its own coroutine in the screen's scope.
    scope.launch {
        try {
            // The state holders are read inside the IO call, so it sends whatever values they
            // hold when it runs.
            withContext(Dispatchers.IO) { Api.setFishPlugins(token, fid, enabled.value.toList(), config.value) }
            msg.value = "已保存"
        } catch (e: Exception) { msg.value = e.message ?: "保存失败" }
    }
}

internal fun toggle(
    enabled: MutableState<Set<String>>, scope: CoroutineScope, fishId: MutableState<String?>,
    token: String, config: MutableState<JSONObject>, msg: MutableState<String>, key: String
) {
    // Flips membership of key, e.g. {a,b} with key b becomes {a}.
    enabled.value = if (enabled.value.contains(key)) enabled.value - key else enabled.value + key
    // Saves the whole set together with the current config, not just the changed key.
    save(scope, fishId, token, enabled, config, msg)
}
