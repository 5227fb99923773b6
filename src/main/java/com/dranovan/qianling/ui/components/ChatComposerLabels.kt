package com.dranovan.qianling.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.accent

/**
 * Labels of the chat composer's buttons.
 */
internal object ChatComposerLabels {
    // Label content of the composer's send button
    val sendButtonLabel: @Composable RowScope.() -> Unit = {
        Text("发送", color = accent)
    }
}
