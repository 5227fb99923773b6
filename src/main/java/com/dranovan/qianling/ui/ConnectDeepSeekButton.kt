/*
 * Saves a fixed DeepSeek base URL with the entered key and model name to Prefs when tapped, then
 * closes the API panel and posts a success message through the shared msg state.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Prefs

/**
 * DeepSeek quick-connect button: saves API key + model name with preset base URL
 */
class ConnectDeepSeekButton(
    private val ctx: Context,
    private val testing: MutableState<Boolean>,
    private val apiKey: MutableState<String>,
    private val modelName: MutableState<String>,
    private val apiOpen: MutableState<Boolean>,
    private val msg: MutableState<String>,
) {
    @Composable
    fun Show() {
        // The button stays disabled while testing or when the trimmed key is empty, so a
        // whitespace-only key is never saved; a blank model name falls back to the preset one.
        TextButton(
            onClick = {
                Prefs.saveModelBase(ctx, "https://api.deepseek.com/v1")
                Prefs.saveModelKey(ctx, apiKey.value.trim())
                Prefs.saveModelName(ctx, modelName.value.trim().ifBlank { "deepseek-v4-flash" })
                apiOpen.value = false; msg.value = "已接入 DeepSeek API"
            },
            enabled = !testing.value && apiKey.value.trim().isNotEmpty()
        ) {}
    }
}
