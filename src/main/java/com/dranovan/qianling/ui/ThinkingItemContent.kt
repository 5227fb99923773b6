/*
 * Renders the thinking list item labelled 工作台. It reads the shared step state, so Compose
 * recomposes the item when the step changes.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ThinkingItemContent(private val step: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ThinkingLine("工作台", step.value)
    }
}
