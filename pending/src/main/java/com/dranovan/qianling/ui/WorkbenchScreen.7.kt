package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMain
import com.dranovan.qianling.ui.theme.textMuted

// The ProcessGroup composable draws one collapsible group of workbench messages
// with a header summarising its tool steps.
@Composable
private fun ProcessGroup(list: List<WbMsg>) {
    var open by remember { mutableStateOf(false) }
    val running = list.any { it.running }
    // Only "tool" messages count as steps; "think" entries are excluded.
    val toolN = list.count { it.kind == "tool" }
    // distinct() keeps first-seen order; three calls to one tool list its name once, while toolN
    // still counts three.
    val names = list.filter { it.kind == "tool" }.map { it.toolName }.distinct()
    // The clip comes before the background and clickable so the fill and ripple stay rounded. The
    // padding comes after clickable, so taps on the inset area also toggle the group.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(panelHigh.copy(alpha = 0.5f))
            .clickable { open = !open }
            .padding(horizontal = 10.dp, vertical = 7.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (running) "⚙" else "🛠", fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            Text(
                if (running) "正在执行…" else "执行过程 · ${toolN} 步",
                color = accent, fontSize = 11.sp, fontWeight = FontWeight.Medium
            )
            if (names.isNotEmpty()) {
                Spacer(Modifier.width(6.dp))
                // The cut at 46 characters falls on the joined string, so the last name may be cut
                // partway with no ellipsis.
                Text(
                    names.joinToString("、").take(46),
                    color = textMuted, fontSize = 10.sp
                )
            }
            Spacer(Modifier.weight(1f))
            Text(if (open) "收起" else "展开", color = accent, fontSize = 10.sp)
        }
        if (open) {
            Spacer(Modifier.height(6.dp))
            // Any kind other than "think" is drawn as a tool entry, so messages of other kinds
            // also show a name line and an 800-character body.
            list.forEach { m ->
                if (m.kind == "think") {
                    Text(
                        "💭 " + m.text.take(400),
                        color = textMuted,
                        fontSize = 10.5.sp,
                        lineHeight = 15.sp
                    )
                } else {
                    Text(
                        "· ${m.toolName}",
                        color = textMain, fontSize = 10.5.sp, fontWeight = FontWeight.Medium
                    )
                    Text(
                        m.text.take(800),
                        color = textMuted,
                        fontSize = 10.sp,
                        lineHeight = 14.sp
                    )
                }
                Spacer(Modifier.height(5.dp))
            }
        }
    }
}
