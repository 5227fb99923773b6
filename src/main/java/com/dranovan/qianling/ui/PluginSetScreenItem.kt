package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dranovan.qianling.ui.theme.QianlingCard

/**
 * Stored once in an object, so each composition receives the same lambda instance, which Compose
 * can skip when unchanged.
 */
internal object PluginSetScreenItem {
  internal val Content: @Composable
  LazyItemScope.() -> Unit = @Composable {
    QianlingCard(
          modifier = Modifier.fillMaxWidth()
        ,
          content = { Text("还没有插件") }
          
        )
  }
}
