package com.dranovan.qianling.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHomeScreenKtlambda3919418681 {

    /**
     * Same back label as lambda_138392774; editing one leaves the other unchanged.
     */
    @JvmField
    val lambda_391941868: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("← 返回")
    }
}
