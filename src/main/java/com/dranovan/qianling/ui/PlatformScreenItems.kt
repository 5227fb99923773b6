package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The platform screen's heading item: its title and a note that plugins are read-only here.
 */
@Suppress("NOTHING_TO_INLINE", "unused")
internal object PlatformScreenItems {
    @JvmField
    internal val platformScreenItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "开放平台",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "和网页版共用同一套内核插件；这里先只读，装/卸在网页版做。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
