/*
 * Renders one category of plugin settings from a list of category-and-item pairs as a full-width
 * card, sharing one mutable value map across categories.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dranovan.qianling.ui.theme.QianlingCard
import org.json.JSONObject

@Composable
internal fun LazyItemScope.PluginSettingsItemContent(
    index: Int,
    items: List<Pair<String, List<JSONObject>>>,
    schemaValues: MutableMap<String, Any?>
) {
    // The index must lie within items, or the list lookup throws; the pair's first part becomes
    // the card title.
    val (category, catItems) = items[index]
    QianlingCard(modifier = Modifier.fillMaxWidth()) {
        // The object built here is invoked inside the card, and it receives the same schemaValues
        // map.
        PluginSettingsCardContent(
            title = category,
            list = catItems,
            values = schemaValues
        ).run { invoke() }
    }
}
