/*
 * Shows three small statistics side by side with dot separators: the online count passed in and
 * two values read from stats. Each stat has weight 1f, so the three share the width equally.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dranovan.qianling.data.ExploreStats
import com.dranovan.qianling.ui.theme.textMuted

/** Stats row content (在线 / 鱼塘 / 今日 token). */
@Composable
fun ColumnScope.StatsRowContent(online: Int, stats: ExploreStats?) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        MiniStat("在线", "$online 人", Modifier.weight(1f))
        Text("·", color = textMuted, style = MaterialTheme.typography.titleMedium)
        // Chooses one of three values: null stats shows an ellipsis, serverOnline false shows the
        // offline label, and otherwise crowdLabel turns onlineCount into text.
        MiniStat("鱼塘", if (stats == null) "…" else if (!stats.serverOnline) "离线" else crowdLabel(stats.onlineCount), Modifier.weight(1f))
        Text("·", color = textMuted, style = MaterialTheme.typography.titleMedium)
        // The token value checks only whether stats is non-null, so it still appears when
        // serverOnline is false.
        MiniStat("今日 token", if (stats != null) fmtToken(stats.tokenToday) else "…", Modifier.weight(1f))
    }
}
