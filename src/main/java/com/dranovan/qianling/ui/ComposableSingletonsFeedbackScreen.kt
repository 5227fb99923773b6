package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsFeedbackScreenKt {
  /**
   * Same text as gameHallScreenBackButton, but editing one label leaves the other unchanged.
   */
  internal val `lambda$-2045922273`: @Composable (RowScope.() -> Unit) = {
    Text("← 探索")
  }
}
