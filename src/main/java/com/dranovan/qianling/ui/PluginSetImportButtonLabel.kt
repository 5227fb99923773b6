/*
 * Import label for the plugin-set flow, drawn in the theme's accent colour rather than the default
 * text colour.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.accent

internal object PluginSetImportButtonLabel {
  internal val Content: @Composable
  RowScope.() -> Unit = @Composable {
    Text("导入", color = accent)
  }
}
