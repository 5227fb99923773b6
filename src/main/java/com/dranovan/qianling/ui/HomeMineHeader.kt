/*
 * Provides a lazy-list item that passes a fixed title to SectionLabel.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object HomeMineHeader {

    @JvmField
    val content: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel("我的")
    }

}
