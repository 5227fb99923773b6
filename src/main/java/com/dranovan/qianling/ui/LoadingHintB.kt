package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.components.QHint

/**
 * Identical to LoadingHintA; changing one string leaves the others as they are.
 */
object LoadingHintB { @Composable operator fun LazyItemScope.invoke() = QHint("读取中…") }
