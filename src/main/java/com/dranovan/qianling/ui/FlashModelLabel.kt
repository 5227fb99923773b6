package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Exactly one of this and ProModelLabel shows a check mark, since both compare against the same
 * Pro name.
 */
class FlashModelLabel(
    private val modelName: MutableState<String>,
) {
    @Composable
    fun RowScope.Label() {
    // Flash counts as selected for any model name other than the Pro one.
    Text(if (modelName.value != "deepseek-v4-pro") "✓ 4.1 Flash" else "4.1 Flash")
    }
}
