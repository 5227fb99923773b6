/*
 * Renders the delete-post text in the theme's accent colour, for use inside a row.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.accent

/** Text-button label for deleting a post. */
object DeletePostLabel {
    /**
     * Needs a RowScope receiver.
     */
    @Composable
    operator fun RowScope.invoke() = Text("删除帖子", color = accent)
}
