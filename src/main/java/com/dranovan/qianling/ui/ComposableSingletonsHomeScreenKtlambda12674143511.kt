package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.components.QHint

internal object ComposableSingletonsHomeScreenKtlambda12674143511 {

    /**
     * Loading hint ("reading…") emitted as a single lazy-list item.
     */
    @JvmField
    val lambda_1267414351: @Composable (LazyItemScope.() -> Unit) = {
        QHint("读取中…")
    }

}
