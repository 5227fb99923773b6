/*
 * Draws one entry of a lazy list as a full-width clickable card for the fish at the given index,
 * showing its avatar and name. Tapping writes that fish into the shared profileFish state, so
 * anything that reads that state recomposes with the chosen fish. The click handler is a small
 * function object, remembered per fish.
 */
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.ui.components.AvatarImage

@Composable
internal fun LazyItemScope.PartnerSettingsItem(
    items: List<FishItem>,
    profileFish: MutableState<FishItem?>,
    index: Int,
) {
    // index must be within items, or this throws IndexOutOfBoundsException.
    val fish = items[index]
    QianlingCard(
        Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(fish) {
                    PartnerSettingsClick(
                        item = fish,
                        profileFish = profileFish,
                    )
                },
            )
                ,
        content = PartnerSettingsCardContent(fish),
    )
}

// 点卡片：打开这条鱼的资料页。
private class PartnerSettingsClick(private val item: FishItem, private val profileFish: MutableState<FishItem?>) : () -> Unit {
    /**
     * Setting the state value is what notifies readers; choosing the same fish again stores an
     * equal value.
     */
    override fun invoke() { profileFish.value = item }
}

// 卡片内容：头像 + 名字（空名显示「无名」）。
private fun PartnerSettingsCardContent(fish: FishItem): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AvatarImage(fish.avatar, 28.dp, "🐟")
        Spacer(Modifier.width(10.dp))
        // ifEmpty only catches "", so a name of spaces is shown as is.
        Text(fish.name.ifEmpty { "无名" })
    }
}
