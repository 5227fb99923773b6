/*
 * Adds a fixed gap as its own lazy list item, between whatever items the caller places around it.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.ContactsSpacer() {
    // Only the height is set, so the gap is 20.dp tall and adds no width.
    Spacer(Modifier.height(20.dp))
}
