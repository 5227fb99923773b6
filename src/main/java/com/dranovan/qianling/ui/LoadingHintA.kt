package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.components.QHint

/**
 * Same text as LoadingHint; each copy must be edited separately.
 */
object LoadingHintA { @Composable operator fun LazyItemScope.invoke() = QHint("读取中…") }
