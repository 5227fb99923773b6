package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.ui.theme.accent

// Label of the "add friend" text button; shows a short busy label while the card request runs.
internal class AddFriendButtonLabel(
    private val cardBusy: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading cardBusy.value here subscribes this label to the state, so toggling it
        // recomposes only this text and swaps the label.
        Text(text = if (cardBusy.value) "加…" else "加好友", color = accent)
    }
}
