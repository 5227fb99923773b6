/*
 * Draws the fish at index as a full-width card whose body comes from MyFishScreenCardContent.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.ui.theme.QianlingCard

@Composable
fun LazyItemScope.MyFishItemContent(
    items: List<FishItem>,
    index: Int,
) {
    // index must lie inside items, or List.get throws.
    val f = items[index]
    QianlingCard(
        Modifier.fillMaxWidth(),
        content = { MyFishScreenCardContent(f)(this) },
    )
}
