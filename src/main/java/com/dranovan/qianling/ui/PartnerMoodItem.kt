/*
 * Draws the partner mood card inside a lazy list, reading a nullable PartnerState holder so the
 * card renders before data loads. The header, the per-axis bars and the weekly section stack in
 * one column, all keyed by MOOD_AXES.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.PartnerState
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.textMuted

/** Mood card of the partner detail list: dominant mood, per-axis bars and the weekly chart. */
@Composable
internal fun LazyItemScope.PartnerMoodItem(state: MutableState<PartnerState?>) {
    QianlingCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("情绪", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.width(8.dp))
                // A null state or a missing dominant gives an empty string, which hides the label;
                // an unknown key is also skipped by the null axis check below.
                val dominant = state.value?.dominant.orEmpty()
                if (dominant.isNotEmpty()) {
                    val axis = MOOD_AXES.firstOrNull { it.key == dominant }
                    if (axis != null) {
                        Text("${axis.emoji} ${axis.label}", color = axis.color, fontSize = 12.sp)
                    }
                }
                // The weighted spacer pushes the period caption to the row's right edge.
                Spacer(Modifier.weight(1f))
                Text("最近 7 天", color = textMuted, fontSize = 10.sp)
            }
            // Every axis gets a bar even without data, so the card keeps a fixed shape; missing
            // values draw as 0.
            MOOD_AXES.forEach { axis ->
                MoodBar(axis, state.value?.mood?.get(axis.key) ?: 0)
            }
            Spacer(Modifier.height(2.dp))
            val week = state.value?.week.orEmpty()
            // Days can be present with empty mood maps, so the chart shows only if at least one
            // day has values; seven empty days show the hint.
            if (week.any { it.mood.isNotEmpty() }) {
                MoodWeekChart(week)
            } else {
                QHint("和它说说话，这里就会长出心情曲线")
            }
        }
    }
}
