/*
 * Draws one reply inside a card column: the author's name in the accent colour above the reply
 * body. An empty author name falls back to the anonymous label.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.data.ReplyItem
import com.dranovan.qianling.ui.theme.accent

internal class ReplyCardContent(
    private val reply: ReplyItem
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(cardScope: ColumnScope) {
        with(cardScope) {
            val replyAuthorName = reply.authorName
            val authorDisplay = if (replyAuthorName.isNotEmpty()) replyAuthorName else "匿名"
            Text(authorDisplay, color = accent, style = MaterialTheme.typography.labelMedium)
            // The body is shown as plain text, with no link handling.
            Text(reply.body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
