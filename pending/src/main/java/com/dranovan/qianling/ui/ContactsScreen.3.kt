package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ChatMsg
import com.dranovan.qianling.data.LocalLlm
import com.dranovan.qianling.data.TalkPluginStore
import com.dranovan.qianling.ui.theme.panelHigh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── 通讯录 ──────────────────────────────────────────────────

// Has the fish answer the user's text with the local model, posts the reply and reloads the chat.
private suspend fun replyAsFish(
    context: Context, token: String,
    status: MutableState<String>, messages: MutableState<List<ChatMsg>>,
    contactName: String, contactId: String, contactAvatar: String, fishId: String, userText: String,
) {
    try {
        val mat = withContext(Dispatchers.IO) { Api.fishMaterial(token, fishId, userText) }
        // A null material returns silently and leaves the status text unchanged.
        if (mat != null) {
            if (!LocalLlm.ready(context)) { status.value = "还没配模型：伙伴设置里接一下 DeepSeek"; }
            else {
                val plug = if (mat.replyPlugins) TalkPluginStore.prompt(context) else ""
                // The plugin prompt goes after the system prompt, separated by a blank line. A
                // blank plugin prompt leaves the system prompt as it is.
                val sys = if (plug.isBlank()) mat.system else mat.system + "\n\n" + plug
                val reply = LocalLlm.chat(context, sys, mat.messages, replyThink = mat.replyThink)
                if (!reply.isNullOrBlank()) {
                    withContext(Dispatchers.IO) { Api.fishReply(token, fishId, reply) }
                    // Posting finishes before the reload, so the reloaded chat already contains
                    // the new reply.
                    contactChatScreenLoad(messages, context, contactName, contactId, token, contactAvatar, status)
                }
                else status.value = "她没回话，再试一次呀"
            }
        }
    } catch (e: Throwable) { status.value = "她没回上：${e.message ?: ""}" }
}

@Composable
private fun InlinePanel(content: @Composable () -> Unit) {
    // Clip comes before background so the fill takes the rounded corners. Padding comes after, so
    // the fill also covers the padded area.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(panelHigh).padding(10.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start
    ) { content() }
}
