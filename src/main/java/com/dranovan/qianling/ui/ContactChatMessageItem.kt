/*
 * Renders one chat message as a lazy-list row, looking it up by index in the list the item was
 * built with. The shared myId state decides the layout. Our own messages sit at the end with the
 * avatar after the bubble. Other messages sit at the start with the avatar before the bubble and,
 * in a group, the sender name above it. The bubble content is chosen from the message text as a
 * sticker, plain text, video or image.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.data.ChatMsg
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.ChatImage
import com.dranovan.qianling.ui.components.StickerView
import com.dranovan.qianling.ui.components.Stickers
import com.dranovan.qianling.ui.components.VideoCard
import com.dranovan.qianling.ui.components.parseMedia
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMuted

internal class ContactChatMessageItem(
    private val items: List<ChatMsg>,
    private val myId: MutableState<String>,
    private val groupId: String?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if index falls outside the list, so the lazy list's item count must
        // match items.
        val msg = items[index]
        // A message is drawn as our own only when our id is known and matches the sender
        val mine = myId.value.isNotEmpty() && msg.senderId == myId.value
        Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
                    if (!mine) { AvatarImage(msg.senderAvatar, 38.dp); Spacer(Modifier.width(8.dp)) }
                    Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                        // Sender names appear only on others' messages in a group chat (non-null
                        // groupId), and an empty name falls back to a fixed placeholder.
                        if (!mine && groupId != null) {
                            Text(msg.senderName.ifEmpty { "鱼" }, modifier = Modifier.padding(start = 4.dp, bottom = 3.dp), color = textMuted, style = MaterialTheme.typography.labelSmall)
                        }
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(topStart = if (mine) 16.dp else 4.dp, topEnd = if (mine) 4.dp else 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp))
                                .background(if (mine) DmBubbleMine else panelHigh)
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                        ) {
                            // Both parsers run on the same text, and the when below checks the
                            // sticker first, so text matching both is drawn as a sticker.
                            val media = parseMedia(msg.text)
                            val sticker = Stickers.parse(msg.text)
                            when {
                                sticker != null -> StickerView(sticker, Modifier.size(110.dp))
                                // Only text that is neither a sticker nor media reaches here, and
                                // our own messages switch to the mine text color.
                                media == null -> Text(msg.text, color = if (mine) DmBubbleMineText else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                                // A media result flagged as video gets a VideoCard, and any other
                                // media result falls through to ChatImage with the same url.
                                media.video -> VideoCard(media.url)
                                else -> ChatImage(media.url)
                            }
                        }
                    }
                    // Mirrors the leading avatar with the spacer placed first, and passes an extra
                    // fallback argument that the other side's avatar omits.
                    if (mine) { Spacer(Modifier.width(8.dp)); AvatarImage(msg.senderAvatar, 38.dp, "🐟") }
                }
    }
}
