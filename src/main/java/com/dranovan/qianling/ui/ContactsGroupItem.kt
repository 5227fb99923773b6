/*
 * Draws one group entry of a lazy list as a full-width clickable card, taking the group at the
 * given index from items. A click writes that group into the shared openGroup state, and the card
 * shows the name above a muted line with its id and member count.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.ChatGroup
import com.dranovan.qianling.ui.theme.QianlingCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import com.dranovan.qianling.ui.theme.textMuted

class ContactsGroupItem(
    private val items: List<Any?>,
    private val openGroup: MutableState<ChatGroup?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException unless items[i] is a ChatGroup.
        val g = items[i] as ChatGroup
        val modifier = Modifier.fillMaxWidth()
        // Keyed on g, so the handler is rebuilt only when another group sits at i.
        val onClickGroup = remember(g) {
            {
                openGroupChat(g, openGroup)
            }
        }
        QianlingCard(modifier.clickable(onClick = onClickGroup)) {
            GroupCardContent(g)
        }
    }
}

private fun openGroupChat(g: ChatGroup, openGroup: MutableState<ChatGroup?>) {
    openGroup.value = g
}

/** A group's row: name, group id (others join by it) and member count. */
@Composable
private fun GroupCardContent(g: ChatGroup) {
    Text(g.name, style = MaterialTheme.typography.bodyMedium)
    // For example, id 1001 with 25 members shows "群号 1001 · 25 人".
    Text("群号 ${g.id} · ${g.memberCount} 人", color = textMuted, style = MaterialTheme.typography.bodySmall)
}
