/*
 * Renders the persona editor as a title, an eight-line QField and a hint beneath it. The field is
 * bound both ways to the persona MutableState passed in. Edits go straight into that state, so the
 * caller sees every keystroke with no save step in this class.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QHint

// 角色卡内容（persona 编辑框）。
internal class PartnerProfilePersonaCard(
    private val persona: MutableState<String>,
) {
    /**
     * Like the basic card, this is called from the card's content lambda. columnScope is ignored.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("角色卡", style = MaterialTheme.typography.titleSmall)
            // No length limit or trimming is applied, and the text is stored exactly as typed. The
            // lines value only sets how tall the field is.
            QField(
                value = persona.value, onChange = { persona.value = it },
                placeholder = "她是怎样说话、什么性格、什么背景…写得越细，说话越像她",
                lines = 8,
            )
            QHint("这段会进伙伴说话的提示词。")
        }
    }
}
