package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.accent

/** 「重试」按钮文案，用强调色。 */
@Composable private fun RowScope.RetryLabel() =
    Text("重试", color = accent)
