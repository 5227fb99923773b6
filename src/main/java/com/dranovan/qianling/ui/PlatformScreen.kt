/*
 * Loads the server's plugin list for a token and shows one of four states: an error message, a
 * spinner while loading, an empty-list message, or a scrolling list of plugin cards.
 * PlatformScreen keeps the list and an error string in remembered state. A LaunchedEffect keyed on
 * the token fills that state, and rendering checks the error first and then the list.
 * PluginItemRow draws the card for one plugin.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.PluginItem
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.QianlingCard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PlatformScreen(token: String) {
    // Null means the load has not finished, and an empty list means it finished with no plugins;
    // the when below depends on this difference.
    val plugins = remember { mutableStateOf<List<PluginItem>?>(null) }
    val err = remember { mutableStateOf("") }
    // Keyed on token, so a new token cancels the running load and starts another. The previous
    // list and error stay on screen until the new load ends.
    LaunchedEffect(token) {
        try {
            // Api.plugins runs on the IO dispatcher to keep it off the main thread.
            plugins.value = withContext(Dispatchers.IO) { Api.plugins(token) }
            // Clears an error from an earlier token once a load succeeds; otherwise the error
            // branch would keep hiding the new list.
            err.value = ""
        } catch (e: Exception) {
            // A load cancelled for a newer token shows no error. Falls back to a fixed text when
            // the exception has no message, so the error branch below still shows.
            if (e is CancellationException) throw e
            err.value = e.message ?: "加载失败"
        }
    }
    // The error is checked before the list, so an error is shown even while an older list is still
    // held.
    if (err.value.isNotEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = screenPadding().dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("开放平台", style = MaterialTheme.typography.headlineSmall)
            Text(err.value, color = MaterialTheme.colorScheme.error)
        }
        // Returning here skips the when below, so no list state renders under an error.
        return
    }
    val list = plugins.value
    when {
        null == list -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        list.isEmpty() -> Column(
            Modifier.fillMaxSize().padding(horizontal = screenPadding().dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("开放平台", style = MaterialTheme.typography.headlineSmall)
            Text("还没有可装的插件。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize().imePadding().padding(horizontal = screenPadding().dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Text("开放平台", style = MaterialTheme.typography.headlineSmall) }
            // One card per plugin, in the order of the returned list, below the heading item.
            items(plugins.value!!) { p -> PluginItemRow(p) }
        }
    }
}

/** One server plugin: name, description, version and slots. */
@Composable
private fun PluginItemRow(p: PluginItem) {
    QianlingCard(Modifier.fillMaxWidth()) {
        // Falls back to the key when the label is empty, so every card has a title.
        Text(p.label.ifEmpty { p.key }, style = MaterialTheme.typography.titleMedium)
        if (p.desc.isNotEmpty()) Text(p.desc, style = MaterialTheme.typography.bodySmall)
        // Empty parts are dropped, and a bare "v" is dropped when the version text is empty. For
        // example, key "echo", empty version and by, and slots ["chat", "cmd"] give "echo ·
        // chat/cmd".
        Text(listOf(p.key, "v" + p.version, p.by, p.slot.joinToString("/")).filter { it.isNotEmpty() && it != "v" }.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
