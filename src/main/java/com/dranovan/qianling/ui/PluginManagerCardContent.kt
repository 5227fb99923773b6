/*
 * Builds the plugin picker of a card. It sorts the plugins in cats into sections by slot and gives
 * each plugin a switch whose state is whether its key is in chosen. A checked plugin that has a
 * declared ui or a non-empty default config also gets a settings form that can be expanded. All
 * state comes in as MutableState values, so any change to them recomposes the picker. Field edits
 * replace config.value with a new JSONObject. The switch and the save buttons pass the shared
 * states on to toggle and save. openCfg holds the key of at most one expanded form.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.data.PluginItem
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Holds the states and the coroutine scope that Content reads and passes on. Because the states
 * are MutableState, reading them inside Content ties recomposition to their changes.
 */
private class PluginManagerCardContent(
    private val cats: MutableState<List<PluginItem>?>,
    private val chosen: MutableState<Set<String>>,
    private val defaults: MutableState<Map<String, JSONObject>>,
    private val scope: CoroutineScope,
    private val token: String,
    private val fishId: MutableState<String?>,
    private val config: MutableState<JSONObject>,
    private val msg: MutableState<String>,
    private val openCfg: MutableState<String?>
) {
    /**
     * Is an extension on ColumnScope, so everything it emits goes straight into the caller's
     * Column.
     */
    @Composable
    fun ColumnScope.Content() {
                Text("插件 · 按用途放", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(6.dp))
                QHint("插件自己声明 slot 就落到对应一栏：角色卡 / 性格 / 情绪 / 记忆。鱼说话时系统按这个顺序把它们拼进提示词。")
                Spacer(Modifier.height(6.dp))
                val plugins = cats.value
                // A null plugin list shows the loading hint, and an empty list shows the "no
                // plugins" hint. Only a non-empty list reaches the sections.
                when {
                    plugins == null -> QHint("读取中…")
                    plugins.isEmpty() -> QHint("后台还没有可装插件")
                    else -> {
                        // The order of this list sets the order of the sections on screen. The
                        // entry with slot "" comes last and catches plugins that fit no known
                        // slot.
                        val categories = listOf(
                            "role" to "角色卡",
                            "personality" to "性格",
                            "emotion" to "情绪",
                            "memory" to "记忆",
                            "" to "通用（不挂槽）"
                        )
                        // 已知槽位集合（其余视为通用 slot="" 进最后一栏）
                        val knownSlots = setOf("role", "personality", "emotion", "memory")
                        // A plugin is listed once for each known slot it declares. For example,
                        // slot ["role","memory"] shows under both role and memory. Slot ["custom"]
                        // or an empty slot matches no known slot, so it lands only in the general
                        // section.
                        categories.forEach { (slot, title) ->
                            val items = plugins.filter { p ->
                                if (slot.isEmpty()) p.slot.none { it in knownSlots }
                                else slot in p.slot
                            }
                            // A section with no matching plugins is skipped, heading included.
                            if (items.isNotEmpty()) {
                                Text(title, color = accent, style = MaterialTheme.typography.titleSmall)
                                Spacer(Modifier.height(2.dp))
                                items.forEach { p ->
                                    val checked = p.key in chosen.value
                                    val cDef = defaults.value[p.key]
                                    // hasConfig is false both when there is no default for the key
                                    // and when the default object has zero keys.
                                    val hasConfig = cDef != null && cDef.length() > 0
                                    val hasUi = p.ui != null && p.ui.length() > 0
                                    Column(
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Column(modifier = Modifier.weight(1f)) {
                                                // Shows the key when the label is empty.
                                                Text(
                                                    p.label.ifEmpty { p.key },
                                                    color = if (checked) accent else MaterialTheme.colorScheme.onSurface,
                                                    style = MaterialTheme.typography.bodyLarge,
                                                    fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal
                                                )
                                                if (p.desc.isNotEmpty()) Text(p.desc, color = textMuted, style = MaterialTheme.typography.bodySmall)
                                            }
                                            // The new checked value is ignored; toggle receives
                                            // only the key. The switch moves only once
                                            // chosen.value changes.
                                            Switch(
                                                checked = checked,
                                                onCheckedChange = { toggle(chosen, scope, fishId, token, config, msg, p.key) }
                                            )
                                        }
                                        // 设置表单（声明式 ui 优先，否则回退 config 默认值）
                                        if (checked && (hasUi || hasConfig)) {
                                            // Tapping the open plugin's button closes its form.
                                            // Tapping another plugin's button moves the single
                                            // open slot to that plugin.
                                            TextButton(onClick = { openCfg.value = if (openCfg.value == p.key) null else p.key }) {
                                                Icon(
                                                    if (openCfg.value == p.key) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                                    null, modifier = Modifier.size(16.dp)
                                                )
                                                Text("  设置", style = MaterialTheme.typography.labelSmall)
                                            }
                                            if (openCfg.value == p.key) {
                                                // cur is this plugin's part of config, or an empty
                                                // object if config has none for it.
                                                val cur = config.value.optJSONObject(p.key) ?: JSONObject()
                                                if (hasUi) {
                                                    // When both are present, the declared ui is used and
                                                    // the default config is not.
                                                    PluginUiEditor(p.ui!!, cur) { k, v ->
                                                        // Edits go into a copy that is assigned to
                                                        // config.value, so the form recomposes.
                                                        config.value = JSONObject(config.value.toString()).put(p.key, JSONObject(cur.toString()).put(k, v))
                                                    }
                                                    // Edits above only change config.value; this button
                                                    // passes chosen and config on to save.
                                                    TextButton(onClick = { save(scope, fishId, token, chosen, config, msg) }) { Text("保存到鱼") }
                                                } else if (hasConfig) {
                                                    // Builds one field per default key, reading from cur
                                                    // first and falling back to the default. Example:
                                                    // default {"rate":"1"} with an empty cur shows "1".
                                                    // Typing "2" puts {"rate":"2"} under p.key in a new
                                                    // config object. Keys in cur that are not in the
                                                    // defaults get no field, but the copy keeps them.
                                                    cDef!!.keys().asSequence().toList().forEach { k ->
                                                        val v = if (cur.has(k)) cur.optString(k) else cDef.optString(k)
                                                        QField(v, { nv -> config.value = JSONObject(config.value.toString()).put(p.key, JSONObject(cur.toString()).put(k, nv)) }, k)
                                                        Spacer(Modifier.height(6.dp))
                                                    }
                                                    TextButton(onClick = { save(scope, fishId, token, chosen, config, msg) }) { Text("保存到鱼") }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Adds a gap after each non-empty section.
                                Spacer(Modifier.height(8.dp))
                            }
                        }
                    }
                }
    }
}
