package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.theme.textMain
import com.dranovan.qianling.ui.theme.textMuted

@Composable
private fun LampRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = textMuted, fontSize = 11.sp)
        // The weighted spacer takes the leftover width, pushing the value to the right edge.
        Spacer(Modifier.weight(1f))
        Text(value, color = textMain, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

// Cost in yuan from per-million-token rates; peak rates are twice the normal ones.
private fun costYuan(prompt: Int, completion: Int, peak: Boolean): Double {
    // When both counts are non-positive, the cost is 0.0 rather than negative.
    if (prompt <= 0 && completion <= 0) {
        return 0.0
    }
    // Int counts are multiplied by Doubles, so large counts cannot overflow Int. For example,
    // 1,000,000 prompt and 500,000 completion tokens cost 3.0 off-peak and 6.0 at peak.
    return (prompt * (if (peak) 2.0 else 1.0) + completion * (if (peak) 8.0 else 4.0)) / 1e6
}
