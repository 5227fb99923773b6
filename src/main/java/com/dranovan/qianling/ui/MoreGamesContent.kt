/*
 * Fills a column with a title, a small gap and a muted note saying that more games are coming.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.ui.theme.textMuted

/** 「更多游戏」卡片内容。 */
@Composable private fun ColumnScope.MoreGamesContent() {
    Text("更多游戏陆续上桌", style = MaterialTheme.typography.titleSmall)
    // A fixed 3dp gap keeps the note from touching the title.
    Spacer(Modifier.height(3.dp))
    // Small muted body text marks the note as secondary to the title.
    Text(
        "想玩什么可以跟小鱼说，做出来丢到这一页就行。",
        style = MaterialTheme.typography.bodySmall,
        color = textMuted,
    )
}
