/*
 * Provides a heading of accent-colored, semi-bold 13 sp text; having no receiver, it fits any
 * composable slot.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.theme.accent

internal object HomeMessagesHeading {

    /**
     * The Text carries its own 16 dp side and 8 dp vertical padding.
     */
    @JvmField
    val content: @Composable (() -> Unit) = {
        Text("🔔 消息", color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
    }
}
