/*
 * Shows one user's card from cardState and offers one action on it. While cardState is null only a
 * loading hint appears; once set, the card's fields fill the profile rows. A non-friend gets an
 * add-friend button that sets cardBusyState and launches contactsAddFriend in the given scope with
 * the card, token and shared states. A friend gets a send-message button that puts a ContactUser
 * into openChatState and clears cardUserState and cardState.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ContactUser
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.theme.Accent
import com.dranovan.qianling.ui.theme.TextMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 用户名片内容：资料信息和操作按钮
class ContactsCardContent(
    private val cardState: MutableState<Api.UserCard?>,
    private val scope: CoroutineScope,
    private val token: String,
    private val cardBusyState: MutableState<Boolean>,
    private val msgState: MutableState<String>,
    private val refreshState: MutableState<Int>,
    private val openChatState: MutableState<ContactUser?>,
    private val cardUserState: MutableState<ContactUser?>,
) {
    /**
     * Being an operator, an instance is called like a composable. Reading the states' values here
     * makes Compose recompose when they change.
     */
    @Composable
    operator fun invoke() {
        val card = cardState.value
        // Returning early means everything below runs with a non-null card.
        if (card == null) {
            QHint("读取中…")
            return
        }
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarImage(card.avatar, 52.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(card.displayName, style = MaterialTheme.typography.titleSmall)
                    Text("@${card.username}", color = TextMuted, style = MaterialTheme.typography.bodySmall)
                    // The UID row appears only for positive values, so a uid of 0 hides it.
                    if (card.uid > 0) Text("UID ${card.uid}", color = TextMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // A fish note is added for any username starting with "fish_", such as "fish_koi".
            if (card.username.startsWith("fish_")) {
                Spacer(Modifier.height(6.dp))
                Text("🐟 一条鱼（它会用自己的性格回你）", color = Accent, style = MaterialTheme.typography.bodySmall)
            }
            // isNotBlank hides signatures that are empty or only whitespace, such as "  ".
            if (card.signature.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(card.signature, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The add-friend button is disabled while this is true. Because onClick sets it
                // before launching, the next recomposition blocks a second request.
                val busy = cardBusyState.value
                // The friend flag picks between the two buttons, so only one of them is ever
                // shown.
                if (!card.friend) {
                    TextButton(
                        onClick = {
                            cardBusyState.value = true
                            scope.launch { contactsAddFriend(token, card, msgState, cardState, refreshState, cardBusyState) }
                        },
                        enabled = !busy,
                    ) { AddFriendButtonLabel(cardBusyState)(this) }
                } else {
                    // 已是好友：直接打开聊天并关闭名片
                    TextButton(
                        onClick = {
                            openChatState.value = ContactUser(id = card.id, username = card.username, nickname = card.nickname, avatar = card.avatar)
                            cardUserState.value = null
                            cardState.value = null
                        },
                    ) { SendMessageButtonLabel() }
                }
            }
        }
    }
}

/** Label of the button that opens the chat with a friend from the card. */
@Composable
private fun SendMessageButtonLabel() {
    // Uses the accent color to mark the action.
    Text("发消息", color = Accent)
}
