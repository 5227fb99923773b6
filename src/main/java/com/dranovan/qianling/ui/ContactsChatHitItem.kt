/*
 * Renders one chat-search hit as a clickable card that names the chat it came from and previews
 * the message. A click opens that chat by setting one of two open states: the group state when the
 * hit's room is "group", otherwise the direct-chat state. The composable passes its shared states
 * on to the click handler.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ContactUser
import com.dranovan.qianling.ui.theme.QianlingCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import com.dranovan.qianling.data.ChatGroup
import com.dranovan.qianling.ui.theme.textMuted

/** contacts section lazy items：渲染第 i 个命中行，点击整张卡片打开对应会话。 */
internal class ContactsChatHitItem(
    private val items: List<Api.ChatHit>,
    private val friendsState: MutableState<List<ContactUser>>,
    private val openChatState: MutableState<ContactUser?>,
    private val groupsState: MutableState<List<ChatGroup>>,
    private val openGroupState: MutableState<ChatGroup?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val hit = items[i]
        // Remembered per hit, so recomposition keeps the same handler until the row shows a
        // different hit.
        val onClick = remember(hit) { ContactsHitClick(hit, friendsState, openChatState, groupsState, openGroupState) }
        QianlingCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) { ContactsHitContent(hit) }
    }
}

/** Opens the chat a hit came from: a direct chat with its peer, or its group. */
private class ContactsHitClick(
    private val hit: Api.ChatHit,
    private val friendsState: MutableState<List<ContactUser>>,
    private val openChatState: MutableState<ContactUser?>,
    private val groupsState: MutableState<List<ChatGroup>>,
    private val openGroupState: MutableState<ChatGroup?>,
) : () -> Unit {
    override fun invoke() {
        // Lookup is by peerId in the current list. With no match, a minimal object is built from
        // the hit's id and name, so a chat that is not yet loaded still opens.
        if (hit.room == "group") openGroupState.value = groupsState.value.find { it.id == hit.peerId } ?: ChatGroup(hit.peerId, hit.peerName)
        else openChatState.value = friendsState.value.find { it.id == hit.peerId } ?: ContactUser(id = hit.peerId, nickname = hit.peerName)
    }
}

/** A hit's row: where it was said, and the message. */
@Composable
private fun ContactsHitContent(hit: Api.ChatHit) {
    Text(if (hit.room == "group") "群聊 · ${hit.peerName}" else hit.peerName, color = textMuted, style = MaterialTheme.typography.bodySmall)
    // Two lines at most keep a long message from stretching the row.
    Text(hit.text, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
}
