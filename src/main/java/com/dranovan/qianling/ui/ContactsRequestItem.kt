package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.FriendRequest
import com.dranovan.qianling.ui.theme.QianlingCard
import kotlinx.coroutines.CoroutineScope

/** 好友请求列表项 */
class ContactsRequestItem(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val token: String,
    private val msg: MutableState<String>,
    private val refresh: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException unless the item at i is a FriendRequest, so
        // this renderer must only receive indices of request entries.
        val fr = items[i] as FriendRequest
        QianlingCard(Modifier.fillMaxWidth()) {
            FriendRequestRow(fr, coroutineScope, token, msg, refresh)
        }
    }
}
