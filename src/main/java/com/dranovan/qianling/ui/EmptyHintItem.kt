/*
 * Provides one lazy-list row showing a fixed Chinese title and example prompts through
 * WorkbenchEmptyHint.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The LazyItemScope receiver means this can only be called inside a lazy list's item content.
 */
@Composable
internal fun LazyItemScope.EmptyHintItem() {
    WorkbenchEmptyHint(
        title = "说一句你想让它做的事",
        hintText = "比如「现在几点了」「合肥今天天气怎么样」。它会把用的工具和结果写在这里。",
    )
}
