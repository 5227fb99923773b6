/*
 * Renders one fish card from a FishItem: a row with avatar, name and owner hint, then an optional
 * intro and an id line. It only reads the item and keeps no state of its own.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.theme.TextMuted

/** 单张鱼卡内容。 */
class MyFishScreenCardContent(private val item: FishItem) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarImage(item.avatar, 44.dp, "🐟")
                Spacer(Modifier.width(10.dp))
                // An empty name shows 无名 instead, and weight(1f) gives the name the row's leftover
                // width, pushing the owner hint to the far end.
                Text(
                    item.name.ifEmpty { "无名" },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // QHint is always called here, and an empty owner name passes an empty string.
                QHint(
                    if (item.ownerName.isNotEmpty()) "主人 ${item.ownerName}" else ""
                )
            }
            // The intro line is left out entirely when the intro is empty.
            if (item.intro.isNotEmpty()) {
                Text(
                    item.intro,
                    color = TextMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A positive uid wins, so uid 123 shows UID：123 with the add note, while uid 0 or
            // below falls back to showing the item's id.
            QHint(
                if (item.uid > 0) "UID：${item.uid}（别人用这个加它）"
                else "id：${item.id}",
            )
        }
    }
}
