/*
 * Chat history heading, which must be called from within a lazy list item because of its
 * LazyItemScope receiver.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dranovan.qianling.ui.theme.textMuted

/** 聊天记录分组标题。 */
@Composable
private fun LazyItemScope.ContactsHistoryTitle() {
    // Uses the same textMuted color and titleSmall style as the requests and user headings, so a
    // style change here should be matched there.
    Text("聊天记录", color = textMuted, style = MaterialTheme.typography.titleSmall)
}
