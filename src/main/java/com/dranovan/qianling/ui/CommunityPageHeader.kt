/*
 * Renders the top of the community list as one lazy-list item: a heading, a muted subtitle and a
 * text button that calls onCompose.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.ui.theme.textMuted

/**
 * Implements the composable item-content function type, so an instance can be passed straight to a
 * lazy list item; scope goes unused.
 */
internal class CommunityPageHeader(
	private val onCompose: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope) {
		Spacer(Modifier.height(6.dp))
		Text("社区", style = MaterialTheme.typography.headlineSmall)
		Text(
			"大家在这片水里聊的事。",
			style = MaterialTheme.typography.bodySmall,
			color = textMuted
		)
		TextButton(onClick = onCompose, modifier = Modifier.padding(start = 0.dp)) { Text("+ 发帖") }
	}
}
