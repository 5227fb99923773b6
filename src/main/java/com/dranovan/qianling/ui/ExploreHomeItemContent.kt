/*
 * Wraps the online count and optional stats in a full-width card, as one lazy-list item.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dranovan.qianling.data.ExploreStats
import com.dranovan.qianling.ui.theme.QianlingCard

// ─── 探索页：撑满宽度的卡片，显示在线人数与统计 ───────────────────────
@Composable
internal fun LazyItemScope.ExploreHomeItemContent(
    online: Int,
    stats: ExploreStats?,
) {
    QianlingCard(Modifier.fillMaxWidth()) {
        // A null stats value is passed through unchanged, so StatsRowContent decides how to show
        // it.
        StatsRowContent(online, stats)
    }
}
