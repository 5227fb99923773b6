/*
 * Renders an announcement block inside a caller's column: a muted label, the announcement text and
 * an icon line, separated by 4 dp spacers.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dranovan.qianling.ui.theme.textMuted

/** Announcement column content. */
@Composable
fun ColumnScope.AnnouncementContent(announcement: MutableState<String>) {
    Text("公告", color = textMuted, style = MaterialTheme.typography.labelSmall)
    Spacer(Modifier.height(4.dp))
    // Reading the state value during composition makes this block recompose whenever the
    // announcement changes elsewhere.
    val txt = announcement.value
    // An empty string shows the fallback text instead of a blank line, and longer text is cut to
    // three lines with an ellipsis.
    Text(if (txt.isEmpty()) "还没有新公告" else txt, maxLines = 3, overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(4.dp))
    Text("📢", fontSize = 20.sp)
}
