/*
 * Draws one post of a lazy list as a clickable card, chosen by index from items: a title, up to
 * three body lines and an image count. Tapping the card passes that post's id to onOpen.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.PostItem
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.textMuted

internal class PostItemsItem(
	private val items: List<PostItem>,
	private val onOpen: (Long) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		// index must lie within items, or the lookup throws.
		val item = items[index]
		QianlingCard(
			modifier = Modifier
				.fillMaxWidth()
				.clickable { onOpen(item.id) }
		) {
			// Untitled posts show the start of their body instead.
			Text(
				item.title.ifEmpty { item.body.take(20) },
				style = MaterialTheme.typography.titleSmall
			)
			// An empty body skips both the preview and its spacer, so the card holds only the
			// title.
			if (item.body.isNotEmpty()) {
				Spacer(Modifier.height(4.dp))
				Text(
					item.body,
					style = MaterialTheme.typography.bodySmall,
					color = textMuted,
					maxLines = 3
				)
			}
			// Only the number of attached images is shown, not the images themselves.
			if (item.images.isNotEmpty()) {
				Spacer(Modifier.height(6.dp))
				Text(
					"\uD83D\uDDBC 图片 ${item.images.size} 张",
					style = MaterialTheme.typography.labelSmall,
					color = textMuted
				)
			}
		}
	}
}
