/*
 * Renders one chat row in a lazy list, choosing MyBubble or FishBubble by the message's mine flag.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.FishChatMsg
import com.dranovan.qianling.data.FishItem

private class ChatMsgItemContent(
    private val items: List<FishChatMsg>,
    private val selected: MutableState<FishItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // The label falls back to a fixed string when nothing is selected.
        if (m.mine) MyBubble(m.text) else FishBubble(selected.value?.name ?: "鱼", m.text)
    }
}
