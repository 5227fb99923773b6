/*
 * Holds one shared back-arrow label lambda for RowScope slots such as button content.
 */
package com.dranovan.qianling.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HomeBackLabel {

    /**
     * Back label.
     */
    @JvmField
    val content: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("← 返回")
    }
}
