/*
 * Animates the lazy list to the last chat message, doing nothing when there are none.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.ChatMsg

suspend fun scrollChatToLast(msgs: MutableState<List<ChatMsg>>, listState: LazyListState) {
    if (msgs.value.isEmpty()) return
    // Any exception the scroll throws is caught and discarded.
    runCatching { listState.animateScrollToItem(msgs.value.lastIndex) }
}
