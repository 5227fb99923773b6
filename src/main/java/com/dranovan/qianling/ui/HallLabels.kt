package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted

/**
 * Fixed labels of the hall screen; each val is built once, so every caller receives the same
 * instance.
 */
object HallLabels {

    /**
     * Accent-colored "submit report" label, needing a RowScope receiver.
     */
    @JvmField
    val submitReportLabel: @Composable
    (RowScope.() -> Unit) = {
        Text("提交举报", color = accent)
    }

    // Placeholder shown while the list has no messages yet
    @JvmField
    val emptyChatHint: @Composable
    (LazyItemScope.() -> Unit) = {
        Text(
            "还没人说话，你先开个口吧",
            Modifier.fillMaxWidth(),
            color = textMuted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
