/*
 * Wraps err in an error-styled QHint as lazy-list item content, so an error can appear among the
 * list's rows.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.components.QHint

internal class CommunityPageHint(
	private val err: String,
) : @Composable (LazyItemScope) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope) {
		QHint(err, isError = true)
	}
}
