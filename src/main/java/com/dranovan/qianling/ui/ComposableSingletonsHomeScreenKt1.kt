package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHomeScreenKt1 {

    /**
     * Section header item labelled "mine", placed inside a lazy list.
     */
    @JvmField
    val _lambda__1302247015: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel("我的")
    }

}
