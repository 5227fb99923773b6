/*
 * Draws one entry of the local plugin list inside a card. The file name at the index is stripped
 * of .mjs to find its metadata. That metadata decides the description and whether a settings
 * button appears. The buttons only write shared state: openSettings fills settingUi and
 * settingKey, viewing gets a name-and-text pair, and deleting gets the name to confirm.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.workbench.BrainRunner
import org.json.JSONObject

class LocalPluginsItemContent(
    @JvmField val items: List<String>,
    @JvmField val metaByKey: MutableState<Map<String, JSONObject>>,
    @JvmField val brain: BrainRunner,
    @JvmField val settingValues: SnapshotStateMap<String, Any?>,
    @JvmField val settingUi: MutableState<Any?>,
    @JvmField val settingKey: MutableState<Any?>,
    @JvmField val viewing: MutableState<Any?>,
    @JvmField val deleting: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val name = items[index]
        // For example, "weather.mjs" becomes key "weather"; a name without the suffix is used
        // unchanged.
        val key = name.removeSuffix(".mjs")
        // A missing entry gives null meta, which hides both the description and the settings
        // button.
        val meta = metaByKey.value[key]
        // A plugin has settings when its metadata declares a non-empty "ui" array.
        val hasSettings = (meta?.optJSONArray("ui")?.length() ?: 0) > 0
        QianlingCard(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
            // invoke is a ColumnScope extension, so run calls it with the card's content scope as
            // the receiver.
            LocalPluginsCardContent(
                name, meta, hasSettings, brain, key,
                settingValues, settingUi, settingKey, viewing, deleting,
            ).run { invoke() }
        }
    }
}

/** Body of one plugin card: description, byline, and the settings / view / delete buttons. */
internal class LocalPluginsCardContent(
    private val name: String,
    private val meta: JSONObject?,
    private val hasSettings: Boolean,
    private val brain: BrainRunner,
    private val key: String,
    private val settingValues: SnapshotStateMap<String, Any?>,
    private val settingUi: MutableState<Any?>,
    private val settingKey: MutableState<Any?>,
    private val viewing: MutableState<Any?>,
    private val deleting: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(name, style = MaterialTheme.typography.titleSmall)
        // optString yields an empty string for a missing desc, and empty descriptions are not
        // shown.
        meta?.optString("desc")?.takeIf { it.isNotEmpty() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Row {
            // meta!! cannot fail here, since hasSettings is true only when meta is non-null.
            if (hasSettings) TextButton(onClick = {
                openSettings(settingValues, brain, { settingUi.value = it }, { settingKey.value = it }, key, meta!!)
            }) { Text("设置") }
            // A read failure stores the fallback text instead of propagating, so a click always
            // puts a name-and-string pair into viewing.
            TextButton(onClick = { viewing.value = name to runCatching { brain.readPluginFile(name) }.getOrDefault("读不了") }) { Text("查看") }
            // This only records the pending name; LocalPluginsDeleteButton performs the deletion.
            TextButton(onClick = { deleting.value = name }) { Text("删除") }
        }
    }
}
