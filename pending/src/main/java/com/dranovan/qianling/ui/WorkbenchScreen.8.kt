package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted

// Draws one line of status text with a round counter and a trailing ellipsis.
@Composable
private fun ThinkingLine(text: String, round: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = textMuted, fontSize = 11.sp)
        // A fixed 8dp gap separates the caller's muted text from the accent-coloured status.
        Spacer(Modifier.width(8.dp))
        // Rounds of 1 or less, including zero or negative values, show only the bare label; round
        // 3 renders "第 3 轮 · 正在想".
        Text(if (round > 1) "第 $round 轮 · 正在想" else "正在想", color = accent, fontSize = 11.sp)
        Spacer(Modifier.width(2.dp))
        Text("…", color = accent, fontSize = 11.sp)
    }
}
