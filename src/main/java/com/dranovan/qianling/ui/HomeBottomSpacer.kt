/*
 * Supplies a lazy-list item that only adds 20 dp of vertical blank space.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object HomeBottomSpacer {

    /**
     * Built once, so every read returns the same lambda.
     */
    @JvmField
    val content: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
    }

}
