/*
 * Draws one friend entry of a lazy list as a full-width clickable card, taking the user at the
 * given index from items and drawing the row with UserCardContent.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.ContactUser
import com.dranovan.qianling.ui.theme.QianlingCard

class ContactsFriendItem(
    private val items: List<Any?>,
    private val openChat: MutableState<ContactUser?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException unless items[i] is a ContactUser.
        val u = items[i] as ContactUser
        val modifier = Modifier.fillMaxWidth()
        // Keyed on u, so recomposition reuses the handler until another user sits at i.
        val onClickChat = remember(u) { OpenChatAction(u, openChat) }
        QianlingCard(modifier.clickable(onClick = onClickChat)) {
            UserChatContent(u)
        }
    }
}

/** A friend's row in the list. */
@Composable
private fun UserChatContent(u: ContactUser) = UserCardContent(u)
