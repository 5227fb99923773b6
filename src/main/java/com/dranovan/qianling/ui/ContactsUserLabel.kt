/*
 * User section heading, which must be called from within a lazy list item because of its
 * LazyItemScope receiver.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dranovan.qianling.ui.theme.textMuted

/** “用户”分组标题。 */
@Composable
private fun LazyItemScope.ContactsUserLabel() {
    // Uses the same textMuted color and titleSmall style as the chat history and requests
    // headings, so change them together.
    Text("用户", color = textMuted, style = MaterialTheme.typography.titleSmall)
}
