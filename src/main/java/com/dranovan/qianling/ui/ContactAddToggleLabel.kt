/*
 * Draws a row label whose content follows the shared showAdd state. When it is false, a 16dp add
 * icon comes before one caption. When it is true, only the other caption shows, and both captions
 * use the accent color.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.R
import com.dranovan.qianling.ui.theme.accent

internal class ContactAddToggleLabel(
    private val showAdd: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The icon is only drawn in the collapsed state, so the expanded label is text alone.
        if (!showAdd.value) Image(painterResource(R.drawable.ic_chat_add), null, Modifier.size(16.dp))
                Text(if (showAdd.value) "收起" else "加好友", color = accent)
    }
}
