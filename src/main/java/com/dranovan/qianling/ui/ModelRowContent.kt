/*
 * Draws one selectable chip per list entry as indexed lazy-list item content. A chip is
 * highlighted when its name equals the shared modelName state. A click writes that name back into
 * the state, which recomposes every row reading it, so only the tapped chip stays highlighted.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.theme.accentBlue
import com.dranovan.qianling.ui.theme.fieldBg
import com.dranovan.qianling.ui.theme.textMain

class ModelRowContent(
    private val items: List<String>,
    private val modelName: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val name = items[index]
        // If items holds the same name twice, all copies show as selected at once.
        val selected = name == modelName.value
        // remember(name) keeps one click lambda across recompositions and rebuilds it only when
        // this row's name changes.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (selected) accentBlue else fieldBg)
                .clickable(onClick = remember(name) { { modelName.value = name } })
                .padding(horizontal = 12.dp, vertical = 6.dp)
        ) { Text(name, color = if (selected) Color.White else textMain, fontSize = 12.sp) }
    }
}
