/*
 * Renders the workbench list item at index i, choosing by WbItem type between a process group and
 * a message bubble.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WorkbenchItemsContent(private val display: List<WbItem>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        when (val item = display[i]) {
            is WbItem.Process -> ProcessGroup(item.steps)
            is WbItem.One -> {
                val msg = item.msg
                // The stream kind is checked before mine, so a streaming message renders as
                // streaming whoever sent it.
                when {
                    msg.kind == "stream" -> StreamingBubble(msg.text)
                    msg.mine -> MyBubble(msg)
                    else -> AiBubble(msg)
                }
            }
        }
    }
}
