package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.theme.Accent
import com.dranovan.qianling.ui.theme.PanelHigh
import com.dranovan.qianling.ui.theme.TextMain
import com.dranovan.qianling.ui.theme.TextMuted

// Chat bubble for an AI reply: its avatar, a small header line with the tools it used,
// and the message text.
@Composable
private fun AiBubble(msg: WbMsg) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        AvatarImage("", 38.dp, "\uD83D\uDEE0")
        Spacer(Modifier.width(8.dp))
        // Capped at 280dp so long replies wrap instead of spanning the row.
        Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("工作台", color = TextMuted, fontSize = 11.sp)
                // distinct() lists a tool used several times only once, and the whole label is
                // left out when no tools were used, so the header then shows just the name.
                if (msg.tools.isNotEmpty()) { Spacer(Modifier.width(6.dp)); Text("用了 " + msg.tools.distinct().joinToString("、"), color = Accent, fontSize = 10.sp) }
            }
            Spacer(Modifier.height(3.dp))
            // The small 4dp top-start corner sits beside the avatar; a failed reply gets a light
            // red fill and error-coloured text instead of the normal panel colours.
            Box(
                Modifier.clip(RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp))
                    .background(if (msg.failed) Color(0xFFFFE9E9) else PanelHigh)
                    .padding(horizontal = 12.dp, vertical = 9.dp)
            ) { Text(msg.text, color = if (msg.failed) MaterialTheme.colorScheme.error else TextMain, fontSize = 15.sp, lineHeight = 22.sp) }
        }
    }
}
