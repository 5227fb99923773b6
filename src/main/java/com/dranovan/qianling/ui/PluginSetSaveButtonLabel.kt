/*
 * Save label for the plugin-set flow, a RowScope composable using default text styling.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PluginSetSaveButtonLabel {
  internal val Content: @Composable
  RowScope.() -> Unit = @Composable {
    Text("保存")
  }
}
