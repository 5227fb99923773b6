package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.components.QHint

/** Empty state of the user list. */
object EmptyUsersHint {
    /**
     * The receiver restricts use to a lazy list item block, like the other hints.
     */
    @Composable
    operator fun LazyItemScope.invoke() = QHint("还没有用户")
}
