/*
 * Provides a fixed accent-colored text label for any content slot with a RowScope receiver, built
 * once and shared.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.accent
import androidx.compose.material3.Text

internal object HomeMarkAllReadLabel {

    @JvmField
    val content: @Composable RowScope.() -> Unit = {
        Text("全部已读", color = accent)
    }

}
