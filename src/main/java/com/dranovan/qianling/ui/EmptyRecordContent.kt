/*
 * Fills a column with a title and a muted hint, shown when no game records exist yet.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.textMuted

/** 还没有游戏记录时的卡片内容。 */
@Composable private fun ColumnScope.EmptyRecordContent() {
    Text("还没玩过游戏", style = MaterialTheme.typography.titleSmall)
    // The muted color and smaller style keep this pointer to the games tab secondary to the title.
    Text("去「游戏」里点一个试试。", style = MaterialTheme.typography.bodySmall, color = textMuted)
}
