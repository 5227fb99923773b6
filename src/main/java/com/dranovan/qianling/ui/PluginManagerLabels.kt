/*
 * Button labels for the plugin manager screen, each a lambda created once when the object loads.
 * Both save-settings labels render the same accent-coloured text, so either gives an identical
 * label.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.accent

@Suppress("NOTHING_TO_INLINE", "unused")
internal object PluginManagerLabels {
    @JvmField
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "← 工作台",
        )
    }
    @JvmField
    internal val saveSettingsLabelAlt: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存设置",
            color = accent,
        )
    }
    @JvmField
    internal val saveSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存设置",
            color = accent,
        )
    }
}
