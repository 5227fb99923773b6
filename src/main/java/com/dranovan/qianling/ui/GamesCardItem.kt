package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dranovan.qianling.ui.theme.QianlingCard

/** Games card: clickable entry to game-hall. */
@Composable
fun LazyItemScope.GamesCardItem(onEnterGames: () -> Unit) {
    // The clickable is on the card's own modifier, so a tap anywhere on the card calls
    // onEnterGames.
    QianlingCard(Modifier.fillMaxWidth().clickable(onClick = onEnterGames)) {
        androidx.compose.material3.Text("🎮", fontSize = 28.sp)
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the text column take whatever width remains after the emoji and spacers.
        Column(Modifier.weight(1f)) {
            androidx.compose.material3.Text("游戏大厅", style = androidx.compose.material3.MaterialTheme.typography.bodyLarge)
            androidx.compose.material3.Text("拆当日 1 个 · 多当日 3 个盲盒",
                color = com.dranovan.qianling.ui.theme.textMuted,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        // This empty 24dp box reserves trailing space, and nothing is drawn in it.
        Spacer(Modifier.size(24.dp))
    }
}
