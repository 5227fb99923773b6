/*
 * Renders the name and intro fields of a partner profile inside a card. Each keystroke is written
 * straight back into MutableState objects that this class receives but does not create. Reading
 * .value during composition subscribes this content to those states, so outside changes also
 * redraw the fields.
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

// 基础信息（名字 / 介绍）卡内的两个 QField。
internal class PartnerProfileBasicCard(
    private val name: MutableState<String>,
    private val intro: MutableState<String>,
) {
    /**
     * Called from the card's content lambda with its ColumnScope. The scope argument is not
     * used.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("基础", style = MaterialTheme.typography.titleSmall)
            // The 1-12 limit appears only in the placeholder. onChange stores whatever text is
            // typed, with no length check or trimming.
            QField(value = name.value, onChange = { name.value = it }, placeholder = "名字（1-12 字）")
            QField(
                value = intro.value, onChange = { intro.value = it },
                placeholder = "介绍（别人能看到的）", lines = 2,
            )
        }
    }
}
