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
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 联系人列表项，点击后加载名片 */
class ContactsUserHitItem(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val token: String,
    private val cardUser: MutableState<ContactUser?>,
    private val card: MutableState<Api.UserCard?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException unless the item at i is a ContactUser.
        val u = items[i] as ContactUser
        val modifier = Modifier.fillMaxWidth()
        // Keyed on u, coroutineScope and token so the click handler is rebuilt when any of them
        // changes; the two states are fields and are not keys.
        val onClickUser = remember(u, coroutineScope, token) {
            {
                openUserCard(u, coroutineScope, cardUser, card, token)
            }
        }
        QianlingCard(modifier.clickable(onClick = onClickUser)) {
            UserCardContent(u)
        }
    }
}

/** Shows the card dialog for [u] at once and fills it when the card arrives, unless another user's card is open by then. */
private fun openUserCard(u: ContactUser, scope: CoroutineScope, cardUser: MutableState<ContactUser?>, card: MutableState<Api.UserCard?>, token: String) {
    cardUser.value = u
    card.value = null
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { fetchUserCard(token, u) } }.getOrNull().let { if (cardUser.value == u) card.value = it }
    }
}

/** A user's row: avatar, name, and @username with the UID. */
@Composable
internal fun UserCardContent(u: ContactUser) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AvatarImage(u.avatar, 40.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(u.displayName, style = MaterialTheme.typography.bodyMedium)
            Text(if (u.uid > 0) "@${u.username} · UID ${u.uid}" else "@${u.username}", color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
