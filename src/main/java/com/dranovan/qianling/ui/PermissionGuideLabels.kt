/*
 * Supplies fixed Chinese labels for a permission guide's retry, settings and skip buttons, each a
 * RowScope composable that fits a button's content slot.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("NOTHING_TO_INLINE", "unused")
internal object PermissionGuideLabels {
    @JvmField
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("重新连接") }
    @JvmField
    internal val settingsButtonLabel: @Composable RowScope.() -> Unit = { Text("打开本应用的系统设置") }
    @JvmField
    internal val skipButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "先跳过，直接进",
        )
    }
}
