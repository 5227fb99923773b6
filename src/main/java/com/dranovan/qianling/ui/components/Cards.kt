/*
 * Small visual pieces over the theme. QCard passes its modifier and content straight to
 * QianlingCard, and QTag draws a short label in the accent colour on a pill.
 */
package com.dranovan.qianling.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.pillShape

/** 卡片：同 QianlingCard。 */
@Composable
fun QCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = QianlingCard(modifier, content)

/** 小标签：胶囊底上的强调色小字。 */
@Composable
fun QTag(text: String) {
    // The background comes before padding in the modifier chain, so the 12%-opacity pill covers
    // the padded area around the text.
    Text(text, color = accent, fontSize = 11.sp,
        modifier = Modifier.background(accent.copy(alpha = 0.12f), pillShape).padding(horizontal = 8.dp, vertical = 2.dp))
}
