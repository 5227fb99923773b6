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

/** contacts section lazy items：渲染第 i 个命中行，点击整张卡片打开对应会话。 */
private class ContactsItemContent(
    private val items: List<Api.ChatHit>,
    private val friendsState: MutableState<List<ContactUser>>,
    private val openChatState: MutableState<ContactUser?>,
    private val groupsState: MutableState<List<Api.GroupBrief>>,
    private val openGroupState: MutableState<Api.GroupBrief?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val hit = items[i]
        // Keyed on hit, so the click handler is rebuilt only when this row's hit changes.
        val onClick = remember(hit) { ContactsHitClick(hit, friendsState, openChatState, groupsState, openGroupState) }
        // The whole card takes the click, so a tap anywhere opens the chat.
        QianlingCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) { ContactsHitContent(hit) }
    }
}
