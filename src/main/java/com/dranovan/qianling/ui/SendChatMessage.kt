/*
 * Sends a text to either a direct peer or a group on the IO dispatcher, then updates the caller's
 * state. busy stays true for the whole call and is reset in finally. On success it clears the
 * input, adds a local copy of the message, caches the list, reloads, and may trigger an automatic
 * reply.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ChatCache
import com.dranovan.qianling.data.ChatMsg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendChatMessage(
    chatCtx: Context,
    prefKey: String,
    scope: ColumnScope,
    peerId: String?,
    busy: MutableState<Boolean>,
    token: String,
    groupId: String?,
    input: MutableState<String>,
    msgs: MutableState<List<ChatMsg>>,
    myId: MutableState<String>,
    err: MutableState<String>,
    text: String
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) {
            // A null peerId means a group send, so groupId must then be non-null; otherwise the
            // NullPointerException is caught below and shown in err.
            if (peerId != null) Api.sendDm(token, peerId, text) else Api.sendGroup(token, groupId!!, text)
        }
        input.value = ""
        // Local entry with id 0, built from myId, so the message shows before the reload.
        msgs.value = msgs.value + ChatMsg(0, myId.value, "我", "", text, 0)
        ChatCache.save(chatCtx, prefKey, msgs.value)
        // runCatching drops reload failures, so a message that was sent is not reported as failed.
        runCatching { contactChatLoad(msgs, chatCtx, prefKey, peerId, token, groupId, err) }
        // Fish contacts ("u_f_" ids) answer automatically
        peerId?.takeIf { it.startsWith("u_f_") }?.removePrefix("u_")?.let { fishId ->
            replyAsFish(chatCtx, token, err, msgs, prefKey, peerId, groupId, fishId, text)
        }
    } catch (e: Exception) {
        // Failures from the send, the cache or the reply all end up here as text in err.
        err.value = e.message ?: "没发出去"
    } finally {
        busy.value = false
    }
}
