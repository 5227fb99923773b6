/*
 * Draws one provider chip per lazy-list index through its invoke operator. It reads the provider
 * at that index, highlights the chip when its label equals the shared provider state, and uses a
 * remembered ProviderSelectAction built from the four shared states as the click handler.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMain

// Renders one selectable provider chip; the chip matching the current provider is highlighted.
class ProviderChipItem(
    private val items: List<ModelProvider>,
    private val providerState: MutableState<String>,
    private val modelBaseState: MutableState<String>,
    private val modelNameState: MutableState<String>,
    private val modelMsgState: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes directly, so the list's item count must not exceed items.size.
        val item = items[index]
        // Matching is by label, so providers sharing a label would all show as active.
        val active = item.label == providerState.value
        // Keyed only on item, so the action is rebuilt when a different provider reaches this
        // slot, not on every recomposition.
        val onClick = remember(item) {
            ProviderSelectAction(
                item,
                providerState,
                modelBaseState,
                modelNameState,
                modelMsgState,
            )
        }
        // Clipping before background and clickable keeps the fill and ripple rounded, and padding
        // after clickable makes the padded area clickable too.
        Box(
            Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(if (active) accent else panelHigh)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                item.label,
                color = if (active) Color.White else textMain,
                fontSize = 13.sp,
            )
        }
    }
}
