package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.components.QHint

/** Empty state of the post list. */
object EmptyPostsHint {
    /**
     * Same shape as EmptyUsersHint; only the hint text differs.
     */
    @Composable
    operator fun LazyItemScope.invoke() = QHint("还没有帖子")
}
