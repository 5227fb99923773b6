/*
 * Draws one reply from the list as a full-width card, with ReplyCardContent filling in its body.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.ReplyItem
import com.dranovan.qianling.ui.theme.QianlingCard

@Composable
internal fun LazyItemScope.ReplyItemsContent(items: List<ReplyItem>, index: Int) {
  // The index must lie inside items, or this lookup throws.
  val r = items[index]
  QianlingCard(Modifier.fillMaxWidth()) { ReplyCardContent(r)(this) }
}
