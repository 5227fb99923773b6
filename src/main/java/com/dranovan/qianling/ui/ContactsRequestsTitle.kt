/*
 * Friend requests heading, which must be called from within a lazy list item because of its
 * LazyItemScope receiver.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dranovan.qianling.ui.theme.textMuted

/** 好友申请分组标题。 */
@Composable
private fun LazyItemScope.ContactsRequestsTitle() {
    // Uses the same textMuted color and titleSmall style as the chat history and user headings, so
    // keep all three in step.
    Text("好友申请", color = textMuted, style = MaterialTheme.typography.titleSmall)
}
