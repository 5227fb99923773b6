/*
 * Renders a scrollable feedback form and sends its text to the server with the caller's token.
 * Three remembered values drive it: the draft text, a status hint shown above the button, and a
 * busy flag that disables the button while a request runs. Submitting validates first, then runs
 * the network call on the IO dispatcher and writes the outcome back into the same state, which
 * redraws the card.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.components.AppPage
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.QPrimaryButton
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 用户反馈页：填写文字后提交到服务端。
 */
@Composable
fun FeedbackScreen(token: String, onBack: () -> Unit) {
    // Bound to the input field and cleared only after a successful submit, so a failed attempt
    // keeps the text for a retry.
    var content by remember { mutableStateOf("") }
    // When empty, no hint is drawn; each submit attempt clears it or replaces it with a
    // validation, success or error text.
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // This scope is tied to the composable's lifetime, so a pending submit is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    AppPage {
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(horizontal = screenPadding().dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onBack) { Text("‹ 返回") }
            Text("反馈", style = MaterialTheme.typography.headlineSmall)
            Text("用着哪里不顺手、想要什么功能，写在这里就好，会直接送到管理员的消息里。",
                color = textMuted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))

            QianlingCard(Modifier.fillMaxWidth()) {
                QField(content, { content = it }, "说说你的想法…", lines = 6)
                Spacer(Modifier.height(10.dp))
                if (message.isNotEmpty()) { QHint(message); Spacer(Modifier.height(6.dp)) }
                QPrimaryButton("提交反馈", {
                    // Input made only of spaces or newlines trims to empty and never reaches the
                    // server; the trimmed text is what gets sent.
                    val text = content.trim()
                    if (text.isEmpty()) { message = "写点什么再提交呀"; return@QPrimaryButton }
                    // The flag is set before the launch, so the disabled button ignores a second
                    // tap while the request runs.
                    busy = true; message = ""
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { Api.submitFeedback(token, text) }
                            content = ""; message = "收到了，谢谢呀"
                        } catch (e: Exception) {
                            // Shows the exception's own message when it has one, otherwise a fixed
                            // retry prompt.
                            message = e.message ?: "没提交上，再试一次"
                        } finally { busy = false }
                    }
                }, disabled = busy)
            }
            Text("反馈可以是建议、也可以是不好用，都行。",
                color = textMuted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(20.dp))
        }
    }
}
