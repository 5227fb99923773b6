/*
 * Draws the header of a fish's activity settings: a back button, a save button, a title and a hint
 * that names the fish. Saving passes the shared len, think and plugins states to saveReplySettings
 * on the IO dispatcher. The busy state blocks overlapping saves, and msg reports the result.
 * onSaved runs only after a save succeeds.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.ui.components.QHint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LazyItemScope.PartnerActiveScreenRowItem(
    fish: FishItem,
    onBack: () -> Unit,
    scope: CoroutineScope,
    token: String,
    len: MutableState<String>,
    think: MutableState<Boolean>,
    plugins: MutableState<Boolean>,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    msg: MutableState<String>
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onBack) { Text("← 返回列表") }
        Spacer(Modifier.weight(1f))
        TextButton(
            onClick = {
                scope.launch {
                    // The check is inside the coroutine, so a second tap that lands before
                    // recomposition disables the button is still ignored.
                    if (busy.value) return@launch
                    busy.value = true
                    // Clearing msg first stops an earlier result from showing while this save
                    // runs.
                    msg.value = ""
                    try {
                        // The API call blocks, so it runs off the main thread
                        withContext(Dispatchers.IO) {
                            saveReplySettings(token, fish, len, think, plugins)
                        }
                        msg.value = "已保存"
                        onSaved()
                    } catch (e: Exception) {
                        // Falls back to a fixed text when the exception has no message.
                        msg.value = e.message ?: "保存失败"
                    } finally {
                        // finally resets busy after success and failure alike, which enables the
                        // button again.
                        busy.value = false
                    }
                }
            },
            enabled = !busy.value
        ) { Text(if (busy.value) "保存中…" else "保存") }
    }
    Text("活跃设置", style = MaterialTheme.typography.headlineSmall)
    // A blank name falls back to 伙伴.
    QHint("「${fish.name.ifBlank { "伙伴" }}」说话和活跃的样子，每条鱼各一份。")
}
