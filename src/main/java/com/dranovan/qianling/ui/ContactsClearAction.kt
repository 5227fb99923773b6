/*
 * Clear label for a Row of actions, drawn with the error color.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** “清空”按钮文字，使用主题的错误色。 */
@Composable
private fun RowScope.ContactsClearAction() {
    // The error color is read from the enclosing MaterialTheme at composition, so it follows that
    // theme's color scheme.
    Text("清空", color = MaterialTheme.colorScheme.error)
}
