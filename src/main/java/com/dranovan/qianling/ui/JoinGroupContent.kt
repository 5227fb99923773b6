/*
 * Shows a group-id field beside a join button that sends the id through Api.joinGroup on an IO
 * thread, then reports the outcome in the shared msg state and bumps refresh so anything observing
 * that counter can reload.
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
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class JoinGroupContent(
    private val scope: CoroutineScope,
    private val token: String,
    private val joinId: MutableState<String>,
    private val msg: MutableState<String>,
    private val refresh: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the field take all row width the button leaves over.
            QField(value = joinId.value, onChange = { joinId.value = it }, placeholder = "群号", modifier = Modifier.weight(1f))
            Spacer(Modifier.width(6.dp))
            TextButton(onClick = {
                // Nothing to join without a group id
                if (joinId.value.isBlank()) return@TextButton
                scope.launch {
                    // Any exception from the call lands in onFailure, whose message replaces msg,
                    // with a fixed fallback text when the message is null.
                    runCatching {
                        withContext(Dispatchers.IO) { Api.joinGroup(token, joinId.value) }
                        msg.value = "已申请加入"
                        // The id is cleared only on success, so a failed attempt keeps it for a
                        // retry.
                        joinId.value = ""
                        // The counter's value means nothing; only the change counts, for example 3
                        // becoming 4.
                        refresh.value++
                    }.onFailure { msg.value = it.message ?: "申请失败" }
                }
            }) {
                Text("加入")
            }
        }
    }
}
