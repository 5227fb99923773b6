/*
 * Full-width list-item card whose body is the shared empty-state notice, passed in as the card's
 * content slot.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dranovan.qianling.ui.theme.QianlingCard

internal val gameHallScreenEmptyCard: @Composable LazyItemScope.() -> Unit = @Composable {
  QianlingCard(modifier = Modifier.fillMaxWidth(), content = gameHallScreenEmptyNotice)
}
