package com.dranovan.qianling.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHomeScreenKtlambda1383927741 {

    /**
     * Back label; an identical lambda exists separately as lambda_391941868.
     */
    @JvmField
    val lambda_138392774: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("← 返回")
    }
}
