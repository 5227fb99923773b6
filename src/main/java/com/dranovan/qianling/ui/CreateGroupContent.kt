/*
 * Shows a group-name field and a "+" button that creates the group through Api.createGroup on the
 * IO dispatcher. The caller owns all three states (field text, status message and refresh
 * counter), and they change only after the call returns or throws.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.components.QField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun CreateGroupContent(
    scope: CoroutineScope,
    token: String,
    groupName: MutableState<String>,
    msg: MutableState<String>,
    refresh: MutableState<Int>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        QField(value = groupName.value, onChange = { groupName.value = it }, placeholder = "群名字", modifier = Modifier.weight(1f))
        Spacer(Modifier.width(6.dp))
        // A blank or whitespace-only name does nothing, so no empty request is sent.
        TextButton(onClick = {
            if (groupName.value.isBlank()) return@TextButton
            scope.launch {
                try {
                    // Surrounding spaces are trimmed before sending, so "  a " is sent as "a".
                    withContext(Dispatchers.IO) { Api.createGroup(token, groupName.value.trim()) }
                    // Bumping refresh gives its readers a new value to reload on; on failure the
                    // field keeps its text so it can be retried.
                    groupName.value = ""; msg.value = "群建好了"; refresh.value++
                } catch (e: Exception) { msg.value = e.message ?: "建群失败" }
            }
        }) { Text("+") }
    }
}
