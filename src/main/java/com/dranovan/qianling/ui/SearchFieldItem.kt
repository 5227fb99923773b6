/*
 * Shows the search box bound to the caller's query state. Each edit writes the new text straight
 * back into that state.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dranovan.qianling.ui.components.QField

internal class SearchFieldItem(
    private val query: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        QField(query.value, { query.value = it }, "搜名字 / UID / 聊天记录")
    }
}
