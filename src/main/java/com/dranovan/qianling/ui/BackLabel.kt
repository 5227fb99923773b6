/*
 * Renders a fixed back-arrow text label inside a row.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Back text-button label. */
object BackLabel {
    /**
     * Requires a RowScope receiver.
     */
    @Composable
    operator fun RowScope.invoke() = Text("← 返回")
}
