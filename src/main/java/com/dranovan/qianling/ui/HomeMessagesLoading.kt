/*
 * Provides a lazy-list item showing a fixed in-progress hint via QHint, built once and shared.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.components.QHint

internal object HomeMessagesLoading {

    @JvmField
    val content: @Composable (LazyItemScope.() -> Unit) = {
        QHint("读取中…")
    }

}
