/*
 * Shows a muted caption for a lazy list, stating that recent game history stays on this device
 * only.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.textMuted

/** 最近游戏记录的说明文字。 */
@Composable private fun LazyItemScope.RecentHistoryNote() {
    Text("最近玩过的游戏，只记在本机。", style = MaterialTheme.typography.bodySmall, color = textMuted)
}
