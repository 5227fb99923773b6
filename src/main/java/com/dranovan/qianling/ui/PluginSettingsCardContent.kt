/*
 * Lays out one settings card: an optional title, then a SettingRow for each spec in list, with
 * every row handed the same values map. An empty title drops both the heading and its 8 dp gap.
 * Rows are separated by 10 dp spacers, with none before the first row.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class PluginSettingsCardContent(
    @JvmField val title: String,
    @JvmField val list: List<JSONObject>,
    @JvmField val values: MutableMap<String, Any?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            if (title.isNotEmpty()) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
            }
            // With three specs this adds two spacers, one between rows 1 and 2 and one between
            // rows 2 and 3.
            list.forEachIndexed { index, spec ->
                if (index > 0) {
                    Spacer(Modifier.height(10.dp))
                }
                SettingRow(spec, values)
            }
        }
    }
}
