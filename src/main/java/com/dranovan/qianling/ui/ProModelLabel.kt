/*
 * Marks the Pro option with a check only when modelName exactly equals the Pro model id, with no
 * trimming.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ProModelLabel(
    private val modelName: MutableState<String>,
) {
    @Composable
    fun RowScope.Label() {
    Text(if (modelName.value == "deepseek-v4-pro") "✓ 4.1 Pro" else "4.1 Pro")
    }
}
