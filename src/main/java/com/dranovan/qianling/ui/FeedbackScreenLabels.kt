package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FeedbackScreenLabels {
  /**
   * Back label that leads to the explore page.
   */
  internal val exploreBackLabel: @Composable (RowScope.() -> Unit) = {
    Text("← 探索")
  }
}
