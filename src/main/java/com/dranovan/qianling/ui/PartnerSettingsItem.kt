package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.ui.theme.QianlingCard

@Composable
internal fun LazyItemScope.PartnerSettingsItem(
    items: List<FishItem>,
    profileFish: MutableState<FishItem?>,
    index: Int,
) {
    // index must lie within items, or this line throws instead of drawing a card.
    val it = items[index]
    QianlingCard(
        Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(it) {
                    // Keyed on the item, so the click handler is rebuilt only when this item
                    // changes.
                    PartnerSettingsClick(
                        item = it,
                        profileFish = profileFish,
                    )
                },
            )
                ,
        content = PartnerSettingsCardContent(it),
    )
}
