package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.theme.getAccent
import com.dranovan.qianling.ui.theme.getTextMuted
import kotlin.text.padStart
import kotlin.text.trimEnd

/**
 * 峰时灯。
 */
@Composable
private fun PeakLamp(
    peak: Boolean,
    cost: Double?,
    lastCost: Double,
    sessionCost: Double,
    balanceText: String,
    onRefresh: () -> Unit,
) {
    // The open or closed state lives only in this composition. Tapping outside the menu or
    // dismissing it resets the state to false.
    var expanded by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val (mins, next) = minutesToSwitch()

    val dot = if (peak) Color(0xFFE5484D) else Color(0xFF2FA96B)
    val fg = if (peak) Color(0xFFB42318) else Color(0xFF1B7F4C)
    // A non-null cost overrides the peak and off-peak colouring. The pill background, label text
    // and label colour all switch to the cost style.
    val bg = if (cost != null) Color(0xFFF7F1E3)
             else if (peak) Color(0xFFFFECEC)
             else Color(0xFFE7F6EC)

    // The menu sits in the same Box as the pill, so it is placed relative to the pill.
    Box {
        androidx.compose.foundation.layout.Row(
            androidx.compose.ui.Modifier
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                .background(bg)
                .clickable {
                    // The refresh is requested before the menu opens, so a refreshed balance can
                    // appear while the menu is showing.
                    onRefresh()
                    expanded = true
                }
                .padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            androidx.compose.foundation.layout.Box(
                androidx.compose.ui.Modifier
                    .size(7.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(dot)
            )
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(4.dp))
            // Trailing zeros, then a bare trailing dot, are stripped from the amount, so an
            // fmtYuan result of "1.50" shows as ¥1.5 and "2.00" shows as ¥2.
            val label = if (cost != null) "¥" + fmtYuan(cost).trimEnd('0').trimEnd('.')
                        else if (peak) "峰时" else "谷时"
            androidx.compose.material3.Text(
                label,
                color = if (cost != null) Color(0xFF8A6D1F) else fg,
                fontSize = 10.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
            )
        }

        androidx.compose.material3.DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            androidx.compose.foundation.layout.Column(
                modifier = androidx.compose.ui.Modifier
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .width(220.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 标题行（标题 + 刷新按钮）
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.material3.Text(
                        text = if (peak) "峰时 · 电价高" else "谷时 · 电价低",
                        color = fg,
                        fontSize = 13.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                    )
                    // The weighted spacer pushes the refresh link to the right edge. Tapping the
                    // link refreshes without closing the menu.
                    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.weight(1f))
                    androidx.compose.material3.Text(
                        text = "刷新",
                        color = getAccent(),
                        fontSize = 10.sp,
                        modifier = androidx.compose.ui.Modifier.clickable { onRefresh() }
                    )
                }
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(3.dp))
                androidx.compose.material3.Text(
                    text = "高峰 09:00–12:00、14:00–18:00 · 谷时半价",
                    color = getTextMuted(),
                    fontSize = 10.sp
                )
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(8.dp))
                androidx.compose.material3.Text(
                    text = "距转${next} 还有 ${mins / 60}:${(mins % 60).toString().padStart(2, '0')}",
                    color = getTextMuted(),
                    fontSize = 11.sp
                )
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(8.dp))
                LampRow("账户余额", balanceText)
                LampRow("本轮消耗", "¥" + fmtYuan(lastCost))
                LampRow("会话合计", "¥" + fmtYuan(sessionCost))
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(4.dp))
                androidx.compose.material3.Text(
                    text = "单价：峰 ¥2/¥8 · 谷 ¥1/¥4（每百万 tokens，进/出）",
                    color = getTextMuted(),
                    fontSize = 9.sp
                )
                androidx.compose.material3.Text(
                    text = "余额来自模型服务；消耗按 deepseek-flash 价估算",
                    color = getTextMuted(),
                    fontSize = 9.sp
                )
            }
        }
    }
}
