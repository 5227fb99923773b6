/*
 * Renders the contact card's address and email fields inside a caller's Column, reading and
 * writing MutableState objects that the parent screen owns. Tapping the address row sets
 * addrPicker to true and resets addrStep to 0, which asks the parent to open its address picker at
 * the first step. This code never reads those two values back. The address text falls back to a
 * muted placeholder while it is blank, and every email edit is written straight into email.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMuted

import kotlin.text.isBlank

/**
 * 「联系方式」卡片里的两个字段（家庭住址 + 邮箱）。
 * 地址块是可点的（打开住址选择）。纯展示；状态仍由父屏持有。
 */
class ProfileAddressFields(
    private val addrPicker: MutableState<Boolean>,
    private val addrStep: MutableState<Int>,
    private val address: MutableState<String>,
    private val email: MutableState<String>,
) {
    /**
     * As an extension on ColumnScope, this can only be called inside a Column's content, where
     * that receiver exists.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text("联系方式", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))

        Text("家庭住址", style = MaterialTheme.typography.bodySmall, color = textMuted)
        Spacer(Modifier.height(4.dp))

        // 可点的地址块：点击打开住址选择，并从第一步开始。
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(panelHigh)
                .clickable { addrPicker.value = true; addrStep.value = 0 }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank address, for example "" or "   ", shows the placeholder instead. The color
            // check below uses the same isBlank test, so the placeholder always appears in the
            // muted color.
            Text(
                address.value.ifBlank { "点这里选住址" },
                style = MaterialTheme.typography.bodyMedium,
                color = if (address.value.isBlank()) textMuted else MaterialTheme.colorScheme.onSurface,
            )
            // Because the Row fills the full width, this weighted spacer takes up the leftover
            // space and pushes the chevron to the right edge.
            Spacer(Modifier.weight(1f))
            Text("›", color = textMuted)
        }

        Spacer(Modifier.height(10.dp))
        Text("联系邮箱", style = MaterialTheme.typography.bodySmall, color = textMuted)
        Spacer(Modifier.height(4.dp))
        // Each keystroke replaces email.value, and the parent's state triggers the recomposition
        // that shows the new text.
        QField(email.value, { email.value = it }, "填一个常用的邮箱")
    }
}
