package com.dranovan.qianling.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.PartnerMoodDay
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted

@Composable
private fun MoodWeekChart(list: List<PartnerMoodDay>) {
    // Average mood per day; days without any entries sit at the midline (50).
    val averages = list.map { it.mood.values.takeIf { v -> v.isNotEmpty() }?.average()?.toFloat() ?: 50f }
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(modifier = Modifier.fillMaxWidth().height(96.dp)) {
            val w = size.width
            val h = size.height
            val pad = 10f
            for (i in 0..2) {
                // Three lines at the top, middle and bottom of the padded band, matching moods
                // 100, 50 and 0.
                val y = pad + (h - pad * 2) * i / 2f
                drawLine(Color(0x14000000), Offset(6f, y), Offset(w - 6f, y), strokeWidth = 1f)
            }
            // With fewer than two days the step below would divide by zero, so only the grid lines
            // are drawn.
            if (averages.size < 2) return@Canvas
            // The first point sits at x = 6 and the last at w - 6.
            val step = (w - 6f * 2) / (averages.size - 1)
            val points = averages.mapIndexed { index, v ->
                val x = 6f + index * step
                // Canvas y grows downward, so mood is inverted and clamped to 0..100 inside the
                // padded band. With h = 96, 100 maps to y = 10, 50 to 48, and 0 to 86.
                val y = h - pad - (v.coerceIn(0f, 100f) / 100f) * (h - pad * 2)
                Offset(x, y)
            }
            val path = Path().apply {
                moveTo(points[0].x, points[0].y)
                for (index in 1 until points.size) lineTo(points[index].x, points[index].y)
            }
            drawPath(path = path, color = accent, style = Stroke(width = 2.2f))
            points.forEach { drawCircle(accent, radius = 3.5f, center = it) }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            list.forEach { day ->
                Text(
                    text = day.day.takeLast(5),
                    modifier = Modifier.weight(1f),
                    color = textMuted,
                    fontSize = 8.5.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
