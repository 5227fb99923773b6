/*
 * Row-scoped button content holding a back-arrow text label, shared as one lambda.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val gameHallScreenBackButton: @Composable RowScope.() -> Unit = @Composable {
  Text("← 探索")
}
