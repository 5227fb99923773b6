/*
 * Shows the reply count heading in a lazy list; for example, five replies render as 回复 5.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.ReplyItem

internal class PostDetailRepliesHeader(
    private val replies: MutableState<List<ReplyItem>>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope) {
        with(item) {
            // Reading replies.value here means the count redraws whenever the caller replaces the
            // list.
            Text("回复 ${replies.value.size}", style = MaterialTheme.typography.titleSmall)
        }
    }
}
