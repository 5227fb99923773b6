package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.components.QHint

/**
 * Matches LoadingHint, A and B word for word; no string is shared between them.
 */
object LoadingHintC { @Composable operator fun LazyItemScope.invoke() = QHint("读取中…") }
