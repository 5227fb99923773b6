/*
 * Shows a card where the user types an optional note and asks for a new invite code. The button
 * starts a coroutine that creates the invite off the main thread, copies its code, clears the note
 * and reloads the shared invite list. All state lives in the MutableState fields passed in, so the
 * owner sees every change. The busy flag blocks repeated requests and disables the button while
 * one runs.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.QPrimaryButton
import com.dranovan.qianling.ui.theme.QianlingCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InviteItemContent(
    private val scope: CoroutineScope,
    private val token: String,
    private val clipboard: ClipboardManager,
    private val note: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val invites: MutableState<List<Api.InviteItem>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        QianlingCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                QField(
                    value = note.value,
                    onChange = { note.value = it },
                    placeholder = "备注（可选，比如朋友名字）",
                )
                QPrimaryButton(
                    text = if (busy.value) "生成中…" else "生成一个邀请码",
                    onClick = { submit() },
                    disabled = busy.value,
                )
                // The message line appears only when there is text; an empty string hides it.
                if (msg.value.isNotEmpty()) QHint(msg.value)
            }
        }
    }

    private fun submit() {
        // Stops a second launch from a tap that arrives before recomposition has disabled the
        // button.
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                val created = withContext(Dispatchers.IO) {
                    // The note is trimmed, so a note of only spaces is passed as an empty string.
                    Api.createInvite(token, note.value.trim())
                }
                clipboard.setText(AnnotatedString(created.code))
                msg.value = "已生成并复制：${created.code}"
                note.value = ""
                // Reached only after a successful create; if this or any step above throws, the
                // catch shows the exception message instead.
                reloadInvites(scope, token, invites, msg)
            } catch (e: Exception) {
                msg.value = e.message ?: "生成失败"
            } finally {
                // Cleared in finally so the button is enabled again after both success and
                // failure.
                busy.value = false
            }
        }
    }
}
