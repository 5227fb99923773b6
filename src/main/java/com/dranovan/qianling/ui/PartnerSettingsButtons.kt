/*
 * Shows a row with a connection-test button and a close button for model API settings. Testing
 * saves the settings to Prefs, probes the model on the IO dispatcher and writes the outcome to
 * testMsg. The shared testing flag disables both buttons until the probe finishes.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.dranovan.qianling.data.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PartnerSettingsButtons(
    private val context: Context,
    private val scope: CoroutineScope,
    private val testing: MutableState<Boolean>,
    private val apiKey: MutableState<String>,
    private val testMsg: MutableState<String>,
    private val modelName: MutableState<String>,
    private val apiOpen: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // Enabled only while no test runs and the trimmed key is non-empty; a blank model name is
        // saved as the flash default.
        TextButton(
            onClick = {
                testing.value = true; testMsg.value = "测试中…"
                Prefs.saveModelBase(context, "https://api.deepseek.com/v1")
                Prefs.saveModelKey(context, apiKey.value.trim())
                Prefs.saveModelName(context, modelName.value.trim().ifBlank { "deepseek-v4-flash" })
                scope.launch {
                    // Save first, then probe the model off the main thread and report the outcome.
                    val r = runCatching { withContext(Dispatchers.IO) { LocalLlmCheck(context).check() } }
                    // A non-blank reply reads as connected, while a null or blank reply, or any
                    // exception with its message, reads as failure.
                    testMsg.value = r.fold(
                        { if (!it.isNullOrBlank()) "连上了" else "没连上：模型没回话" },
                        { "没连上：${it.message ?: ""}" }
                    )
                    // Cleared only after testMsg is set, so the buttons stay disabled until the
                    // result is shown.
                    testing.value = false
                }
            },
            enabled = !testing.value && apiKey.value.trim().isNotEmpty()
        ) { Text("测试连接") }
        TextButton(onClick = { apiOpen.value = false }, enabled = !testing.value) { Text("关闭") }
    }
    }
}
