/*
 * Lays out three navigation tiles in one row, each sending its tap to its own callback. weight(1f)
 * on every tile splits the width left after the two 8 dp gaps evenly.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Nav tiles row: 社区/大厅/反馈. */
@Composable
fun LazyItemScope.NavTilesItem(
    onEnterCommunity: () -> Unit, onEnterChat: () -> Unit, onEnterFeedback: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        NavTile("社区", "帖子", Modifier.weight(1f), onEnterCommunity)
        NavTile("大厅", "聊天", Modifier.weight(1f), onEnterChat)
        NavTile("反馈", "建议", Modifier.weight(1f), onEnterFeedback)
    }
}
