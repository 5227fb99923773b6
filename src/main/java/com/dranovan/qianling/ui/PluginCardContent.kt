/*
 * Renders one plugin as a card: a title row with an enabled switch, a muted content preview
 * clipped to three lines, and edit and delete buttons. The card keeps no state of its own; the
 * caller's shared MutableState holders pass straight into the toggle and click handlers, so the
 * caller owns the list, form and message.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.TalkPlugin
import com.dranovan.qianling.ui.theme.textMuted

internal class PluginCardContent(
    private val plugin: TalkPlugin,
    private val context: Context,
    private val itemsState: MutableState<List<TalkPlugin>>,
    private val nameState: MutableState<String>,
    private val contentState: MutableState<String>,
    private val editingState: MutableState<TalkPlugin?>,
    private val msgState: MutableState<String>
) {

    @Composable
    fun ColumnScope.Content() {
        // Content extends ColumnScope, so it can only be called inside a Column; its own layout
        // sits in this nested, padded Column.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the width the switch leaves, pushing the switch
                // to the row's end; a blank name shows a fallback label.
                Text(
                    plugin.name.ifBlank { "未命名插件" },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                Switch(
                    checked = plugin.enabled,
                    onCheckedChange = PluginToggleHandler(context, plugin, itemsState),
                )
            }
            // 内容预览（折叠显示）
            Text(
                plugin.content.ifBlank { "（还没写内容）" }.trim(),
                color = textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 3,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A fresh handler is built on each recomposition, capturing this card's plugin and
                // the caller's states.
                TextButton(onClick = PluginEditOpener(plugin, nameState, contentState, editingState)) { Text("编辑") }
                TextButton(onClick = PluginDeleteAction(context, plugin, msgState, itemsState)) { Text("删除") }
            }
        }
    }
}
