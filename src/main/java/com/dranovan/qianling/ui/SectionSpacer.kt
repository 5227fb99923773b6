/*
 * Adds fixed vertical space between sections of a lazy list as its own item.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 12dp spacer item in a lazy list. */
object SectionSpacer {
    /**
     * Needs a LazyItemScope receiver, so it is called within an item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() = Spacer(Modifier.height(12.dp))
}
