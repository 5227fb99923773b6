/*
 * Sends a registration open or closed choice to the server off the main thread, then stores the
 * server's answer and a matching message in caller-owned state.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

import com.dranovan.qianling.data.Api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RegOpenToggle(
    private val token: String,
    private val next: Boolean,
    private val regOpen: MutableState<Boolean?>,
    private val msg: MutableState<String>,
) {
    // Sends the new registration state to the server and reports the result in msg.
    suspend fun toggle() {
        try {
            // regOpen takes the value the server returns rather than next. If the call throws,
            // regOpen keeps its old value.
            regOpen.value = withContext(Dispatchers.IO) {
                Api.setRegistrationOpen(token, next)
            }
            msg.value = if (regOpen.value == true) "已开放注册" else "已关闭注册"
        } catch (e: Exception) {
            // Falls back to fixed text when the exception carries no message.
            msg.value = e.message ?: "改不动"
        }
    }
}
