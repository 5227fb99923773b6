package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.components.QHint

/**
 * Loading state shown while a list is being read.
 */
object LoadingHintA { @Composable operator fun LazyItemScope.invoke() = QHint("读取中…") }
