package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.RemoteImage
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted

// Chat bubble for the user's own workbench message: media or text in the bubble,
// the optional file name below it, and the avatar on the right.
@Composable private fun MyBubble(msg: WbMsg) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        // The 280dp cap makes long text wrap, and End alignment keeps the file name flush right
        // under the bubble.
        Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = Alignment.End) {
            // The corners run top-start, top-end, bottom-end, bottom-start, so the small 4dp
            // corner is the top right, next to the avatar.
            Box(Modifier.clip(RoundedCornerShape(16.dp, 4.dp, 16.dp, 16.dp)).background(accent).padding(horizontal = 12.dp, vertical = 8.dp),
                  contentAlignment = Alignment.TopStart) {
                    // When the message has non-blank media, the image wins and the text is never
                    // shown; null or blank media falls back to text.
                    if (!msg.media.isNullOrBlank()) {
                        RemoteImage(url = msg.media, maxEdge = 180.dp)
                      } else {
                          Text(msg.text, color = Color.White, fontSize = 15.sp, lineHeight = 22.sp)
                    }
            }
            if (msg.fileName.isNotBlank()) Text(msg.fileName, color = textMuted, fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp))
        }
        Spacer(Modifier.width(8.dp))
        AvatarImage(url = "", size = 38.dp, placeholder = "🐟")
    }
}
