/*
 * Lists the shared attachments under a count heading, one row each with a type icon, the name and
 * a × button that removes that entry by writing a new list back to the state.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun ColumnScope.AttachmentColumn(attachments: MutableState<List<Attach>>) {
    Text("附件 ${attachments.value.size} 个", style = MaterialTheme.typography.titleSmall)
    attachments.value.forEachIndexed { i, a ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the name take the leftover width, so the button stays at the row's
            // end.
            Text(
                (if (a.isImage) "🖼 " else "📎 ") + a.name,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // The lambda reads the list at click time and drops whatever sits at index i, so with
            // [a, b, c] a click on the second row leaves [a, c].
            TextButton(onClick = remember(i) {
                {
                    attachments.value = attachments.value.filterIndexed { j, _ -> j != i }
                }
            }) { Text("×") }
        }
    }
}
