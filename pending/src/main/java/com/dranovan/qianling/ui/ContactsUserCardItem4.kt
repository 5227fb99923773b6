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

/** 联系人列表项，点击后加载名片 */
class ContactsUserCardItem4(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val token: String,
    private val cardUserDelegate: MutableState<ContactUser?>,
    private val cardDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException unless the item at i is a ContactUser.
        val u = items[i] as ContactUser
        val modifier = Modifier.fillMaxWidth()
        // Keyed on u, coroutineScope and token so the click handler is rebuilt when any of them
        // changes; the two delegates are fields and are not keys.
        val onClickUser = remember(u, coroutineScope, token) {
            {
                openUserCard(u, coroutineScope, cardUserDelegate, cardDelegate, token)
            }
        }
        val clickableMod = modifier.clickable(onClick = onClickUser)
        QianlingCard(clickableMod) {
            UserCardContent(u)
        }
    }
}
