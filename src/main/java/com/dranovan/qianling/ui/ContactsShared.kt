/*
 * Loads contact-screen data into caller-owned Compose state and provides two shared UI pieces, a
 * pill chip and an inline panel. reload fills contacts, friend requests and groups.
 * contactChatLoad fills one conversation's messages, first from ChatCache and then from the
 * server, and writes the server result back to the cache. replyAsFish builds a prompt from
 * server-supplied material, runs it through LocalLlm, posts the reply, then calls contactChatLoad
 * on the same message state so the new reply appears. The get/set helpers only read or write the
 * MutableState passed to them and hold no state of their own.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ChatGroup
import com.dranovan.qianling.data.ContactUser
import com.dranovan.qianling.data.FriendRequest
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Context
import com.dranovan.qianling.data.ChatCache
import com.dranovan.qianling.data.ChatMsg
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import com.dranovan.qianling.data.LocalLlm
import com.dranovan.qianling.data.TalkPluginStore

// Fetches contacts, friend requests and groups; the loaded flag is set whether or not the fetch succeeds.
internal suspend fun reload(
    token: String,
    contactUsers: MutableState<List<ContactUser>>,
    requests: MutableState<List<FriendRequest>>,
    groups: MutableState<List<ChatGroup>>,
    status: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    try {
        val state = withContext(Dispatchers.IO) { Api.contacts(token) }
        // The two requests run one after the other, and nothing is assigned until both return, so
        // a failure in the groups call also leaves the old contacts and requests on screen.
        val fetchedGroups = withContext(Dispatchers.IO) { Api.groups(token) }
        contactUsers.value = state.first
        requests.value = state.second
        groups.value = fetchedGroups
        // An empty status means the last load succeeded; the catch branch overwrites it with the
        // exception text, or with the fallback when the exception has no message.
        status.value = ""
    } catch (e: Exception) {
        status.value = e.message ?: "通讯录加载失败"
    } finally {
        // Set in finally so the caller can leave its loading state after success and failure
        // alike.
        loaded.value = true
    }
}

@Composable
internal fun SwitchChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the touch ripple follow the
    // shape; RoundedCornerShape(50) is a percentage, which gives fully round ends. Padding comes
    // after clickable, so the padded area is tappable too.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) accent.copy(alpha = 0.18f) else panelHigh)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // Selected chips show accent text over an accent fill at 18% alpha; unselected chips show
        // muted text on panelHigh.
        Text(
            text = label,
            color = if (selected) accent else textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// State accessors and setters used by the contact chat screen, and the loader that fills
// the chat message list from cache or network.
fun getChatMessages(state: MutableState<List<ChatMsg>>): List<ChatMsg> {
    return state.value
}

private fun getChatDraftText(state: MutableState<String>): String {
    return state.value
}

private fun getChatNoteText(state: MutableState<String>): String {
    return state.value
}

private fun getChatBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setChatBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getChatPanelOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setChatPanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getChatMyId(state: MutableState<String>): String {
    return state.value
}

private fun getChatMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setChatMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getChatSearchOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setChatSearchOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getChatQueryText(state: MutableState<String>): String {
    return state.value
}

private fun getChatConfirmClear(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setChatConfirmClear(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getChatMuted(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setChatMuted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getChatPinned(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setChatPinned(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

suspend fun contactChatLoad(
    msgs: MutableState<List<ChatMsg>>,
    context: Context,
    prefKey: String,
    peerId: String?,
    token: String,
    groupId: String?,
    err: MutableState<String>
) {
    // Cached messages are loaded only while the list is still empty, so reloading an open chat
    // keeps its current list instead of swapping in the cache first.
    if (getChatMessages(msgs).isEmpty()) {
        setChatMessages(
            msgs,
            withContext(Dispatchers.IO) { ChatCache.load(context, prefKey) }
        )
    }
    val result: Result<List<ChatMsg>> = runCatching {
        withContext(Dispatchers.IO) {
            // A non-null peerId selects a direct chat; otherwise groupId must be set. If both are
            // null, groupId!! throws inside runCatching and the error is reported through err like
            // any other load failure.
            if (peerId != null) {
                Api.dmMessages(token, peerId)
            } else {
                Api.groupMessages(token, groupId!!)
            }
        }
    }
    result.onSuccess {
        setChatMessages(msgs, it)
        // The server list replaces the in-memory list and is saved under prefKey, so the next open
        // of an empty chat starts from it.
        ChatCache.save(context, prefKey, it)
        setChatNoteText(err, "")
    }.onFailure {
        setChatNoteText(err, it.message ?: "消息加载失败")
    }
}

// ── 通讯录 ──────────────────────────────────────────────────

// Has the fish answer the user's text with the local model, posts the reply and reloads the chat.
internal suspend fun replyAsFish(
    context: Context, token: String,
    status: MutableState<String>, messages: MutableState<List<ChatMsg>>,
    prefKey: String, peerId: String?, groupId: String?, fishId: String, userText: String,
) {
    try {
        val mat = withContext(Dispatchers.IO) { Api.fishMaterial(token, fishId, userText) }
        // A null material ends the call without touching status.
        if (mat != null) {
            if (!LocalLlm.ready(context)) { status.value = "还没配模型：伙伴设置里接一下 DeepSeek"; }
            else {
                // The plugin prompt is added only when the material asks for it and the prompt is
                // non-blank, joined after a blank line; for example, system "A" with prompt "B"
                // gives "A\n\nB".
                val plug = if (mat.replyPlugins) TalkPluginStore.prompt(context) else ""
                val sys = if (plug.isBlank()) mat.system else mat.system + "\n\n" + plug
                // The think flag comes from the material's replyThink setting.
                val reply = LocalLlm.chat(context, sys, mat.messages, think = mat.replyThink)
                if (!reply.isNullOrBlank()) {
                    withContext(Dispatchers.IO) { Api.fishReply(token, fishId, reply) }
                    // status is passed as the error state, so a reload that fails after a
                    // successful post shows its error in the same status line.
                    contactChatLoad(messages, context, prefKey, peerId, token, groupId, status)
                }
                else status.value = "她没回话，再试一次呀"
            }
        }
    } catch (e: Throwable) { status.value = "她没回上：${e.message ?: ""}" }
}

@Composable
internal fun InlinePanel(content: @Composable () -> Unit) {
    // Full-width panel with 14dp corners and 10dp horizontal and 8dp vertical padding; its
    // children are stacked 6dp apart and aligned to the start.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(panelHigh).padding(10.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start
    ) { content() }
}
