/*
 * Draws a tab label that follows the shared selected-tab index held in the MutableState.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.ui.theme.Accent
import com.dranovan.qianling.ui.theme.TextMuted

private class AdminTabButtonTests(private val tab: MutableState<Int>) {
    @Composable
    operator fun RowScope.invoke() {
        // A value of 3 makes this tab the active one, adding the dot and Accent color; every other
        // index keeps the muted plain label.
        Text(if (tab.value == 3) "测试包 ●" else "测试包", color = if (tab.value == 3) Accent else TextMuted)
    }
}
