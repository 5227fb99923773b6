/*
 * Cancel label for the plugin-set flow, a RowScope composable that fits a button's content slot.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PluginSetCancelButtonLabel {
  internal val Content: @Composable
  RowScope.() -> Unit = @Composable {
    Text("取消")
  }
}
