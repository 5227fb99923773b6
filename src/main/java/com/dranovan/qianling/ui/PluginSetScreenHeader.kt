/*
 * Draws the top of the plugin screen: a row with a back button and an import button, then the
 * title and a hint saying enabled plugins are read and joined into the prompt before DeepSeek is
 * called.
 */
package com.dranovan.qianling.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dranovan.qianling.ui.components.QHint

private class PluginSetScreenHeader(
    private val onBack: () -> Unit,
    private val importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("\u2190   返回") }
            // The weighted spacer takes all free width, pushing the import button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Remembered per launcher, so recomposition reuses the same click lambda while
            // importer is unchanged.
            val onImport = remember(importer) {
                { importer.launch(arrayOf("application/json", "text/*", "application/octet-stream")) }
            }
            TextButton(onClick = onImport) { Text("⇪ 导入") }
        }
        Text("插件集", style = MaterialTheme.typography.headlineSmall)
        QHint("放你自己做的「说话方式」。伙伴回话前会先读这里启用的插件，拼进提示词，再调 DeepSeek。")
    }
}
