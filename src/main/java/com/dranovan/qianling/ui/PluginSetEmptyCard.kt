package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dranovan.qianling.ui.theme.QianlingCard

/**
 * Card shown in place of the list while there are no plugins.
 */
internal object PluginSetEmptyCard {
  internal val Content: @Composable
  LazyItemScope.() -> Unit = @Composable {
    QianlingCard(
          modifier = Modifier.fillMaxWidth()
        ,
          content = { Text("还没有插件") }
          
        )
  }
}
