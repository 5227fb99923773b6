/*
 * Shows a muted first-use hint inside a lazy list item, explaining that each game is downloaded
 * once and then plays offline.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.textMuted

/** 首次使用的下载提示。 */
@Composable private fun LazyItemScope.DownloadHintNote() {
    // The small body style and muted color mark this as secondary text.
    Text(
        "牌桌和小游戏都在这儿。第一次点要先下载一下，下好以后离线也能玩。",
        style = MaterialTheme.typography.bodySmall,
        color = textMuted,
    )
}
