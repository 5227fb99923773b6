/*
 * Draws the contacts list header: a title with action buttons, inline panels that open below it,
 * and a row of chips that switches between friends and groups. Every value is a MutableState owned
 * by the caller, so clicks here write straight into shared state and recompose whatever reads it.
 * The mode value picks the tab, and each panel's show flag opens or closes that panel. The panels
 * receive the same token, scope, message and refresh states.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.data.ChatGroup
import com.dranovan.qianling.data.ContactUser

import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references to hoisted state and keeps nothing of its own, so creating a new instance
 * loses no state.
 */
internal class ContactsHeaderItem(
    private val mode: MutableState<Int>,
    private val showAdd: MutableState<Boolean>,
    private val showCreate: MutableState<Boolean>,
    private val showJoin: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val token: String,
    private val searchQ: MutableState<String>,
    private val searchBusy: MutableState<Boolean>,
    private val results: MutableState<List<ContactUser>>,
    private val msg: MutableState<String>,
    private val refresh: MutableState<Int>,
    private val groupName: MutableState<String>,
    private val joinId: MutableState<String>,
    private val friends: MutableState<List<ContactUser>>,
    private val groups: MutableState<List<ChatGroup>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(2.dp))
        // 标题 + 操作按钮
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("通讯录", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            // Mode 0 shows the add-friend toggle. Any other value shows the create and join
            // toggles.
            if (mode.value == 0) {
                // Each button flips its own flag and passes that flag to its label.
                TextButton(onClick = { showAdd.value = !showAdd.value }) { ContactAddToggleLabel(showAdd)(this) }
            } else {
                TextButton(onClick = { showCreate.value = !showCreate.value }) { CreateGroupLabel(showCreate) }
                TextButton(onClick = { showJoin.value = !showJoin.value }) { JoinGroupLabel(showJoin) }
            }
        }
        // 可展开面板
        if (mode.value == 0 && showAdd.value) {
            // All three panels write to the same msg and refresh states.
            InlinePanel { ContactsSearchContent(scope, token, searchQ, searchBusy, results, msg, refresh) }
        }
        if (mode.value == 1 && showCreate.value) {
            InlinePanel { CreateGroupContent(scope, token, groupName, msg, refresh) }
        }
        if (mode.value == 1 && showJoin.value) {
            InlinePanel { JoinGroupContent(scope, token, joinId, msg, refresh)() }
        }

        Spacer(Modifier.height(8.dp))
        // 面板切换
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The counts are read from the list sizes during composition, so they update when the
            // lists change. For example, three friends shows "好友 3".
            SwitchChip("好友 ${friends.value.size}", mode.value == 0) { mode.value = 0 }
            SwitchChip("群聊 ${groups.value.size}", mode.value == 1) { mode.value = 1 }
        }
    }
}
