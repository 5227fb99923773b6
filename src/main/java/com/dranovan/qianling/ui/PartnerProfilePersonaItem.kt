/*
 * Places the persona card in a full-width QianlingCard as one lazy-list item, in the same way as
 * the basic-info item.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.dranovan.qianling.ui.theme.QianlingCard

// 角色卡 item。
internal class PartnerProfilePersonaItem(
    private val persona: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The content lambda's receiver is forwarded as the card's scope argument, which the card
        // ignores.
        QianlingCard(modifier = Modifier.fillMaxWidth(), content = { PartnerProfilePersonaCard(persona)(this) })
    }
}
