/*
 * Full-width list-item card that shows a titled, static message in place of real game cards. It
 * only displays fixed text and loads nothing itself.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.textMuted

internal val gameHallScreenPlaceholderCard: @Composable LazyItemScope.() -> Unit = @Composable {
  QianlingCard(modifier = Modifier.fillMaxWidth()) {
    Text(
      text = "游戏厅",
      style = MaterialTheme.typography.titleSmall,
    )
    // The muted second line names card_runtime only as displayed text.
    Text(
      text = "服务器启动后会读取 card_runtime 游戏卡。",
      style = MaterialTheme.typography.bodySmall,
      color = textMuted,
    )
  }
}
