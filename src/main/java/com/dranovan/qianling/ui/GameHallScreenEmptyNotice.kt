/*
 * Column-scoped body for an empty game list: a small title over muted body text, stacked by the
 * enclosing card's column.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.textMuted

internal val gameHallScreenEmptyNotice: @Composable ColumnScope.() -> Unit = @Composable {
  Text("暂时还没有游戏", style = MaterialTheme.typography.titleSmall)
  Text(
    "服务器上放了游戏包，这里就会多一张卡。",
    style = MaterialTheme.typography.bodySmall,
    color = textMuted,
  )
}
