/*
 * Renders the weather card body from two caller-owned states: a nullable triple, whose second item
 * is the temperature in °C and third the condition text, and an error string. When the triple is
 * present, it lays out the temperature row; otherwise, the error string only chooses between a
 * failure notice and a loading notice.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted

/** 天气卡内容：温度大字 + 状况；没有数据时显示出错或读取中。 */
@Composable
internal fun ColumnScope.WeatherContent(
    weatherState: MutableState<Triple<String, Int, String>?>,
    weatherErrState: MutableState<String>
) {
    val wx = weatherState.value
    Text("天气", color = textMuted, style = MaterialTheme.typography.labelSmall)
    Spacer(Modifier.height(4.dp))
    // A non-null triple wins even when the error string is non-empty, so a snapshot is always
    // shown if one exists.
    if (wx != null) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("${wx.second}", color = accent, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Text("°C", color = accent, fontSize = 14.sp)
            Spacer(Modifier.width(10.dp))
            Column {
                // An empty condition shows a dash rather than a blank line.
                Text(wx.third.ifEmpty { "—" }, style = MaterialTheme.typography.bodyMedium)
                Text(wx.first, color = textMuted, style = MaterialTheme.typography.labelSmall)
            }
            // The weighted spacer takes the leftover row width, pushing the icon to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Text("🌤", fontSize = 30.sp)
        }
    } else {
        // Only emptiness is checked; the error text itself is never displayed.
        if (weatherErrState.value.isNotEmpty())
            Text("天气暂时拿不到", color = textMuted, style = MaterialTheme.typography.bodySmall)
        else Text("读取中…", color = textMuted, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(4.dp))
    Text("按你手机所在地", color = textMuted, style = MaterialTheme.typography.labelSmall)
}
