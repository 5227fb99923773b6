package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 列表项之间的 16dp 间距。 */
@Composable private fun LazyItemScope.ItemSpacer() = Spacer(Modifier.height(16.dp))
