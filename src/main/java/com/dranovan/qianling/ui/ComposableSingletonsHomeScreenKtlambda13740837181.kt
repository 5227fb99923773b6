package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dranovan.qianling.ui.theme.QianlingCard

internal object ComposableSingletonsHomeScreenKtlambda13740837181 {

    /**
     * Full-width card item whose body is ComposableSingletonsHomeScreenKt.lambda_61754141 rather
     * than inline content.
     */
    @JvmField
    val lambda_1374083718: @Composable (LazyItemScope.() -> Unit) = {
        QianlingCard(Modifier.fillMaxWidth(), ComposableSingletonsHomeScreenKt.lambda_61754141)
    }
}
