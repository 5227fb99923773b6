/*
 * Renders the empty test-package hint as a lazy-list item.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.components.QHint

/** Empty state of the test-package list. */
object EmptyTestPackageHint {
    /**
     * The text points to the server script that adds a package.
     */
    @Composable
    operator fun LazyItemScope.invoke() = QHint("还没有测试包。服务器上跑 bash tools/make-test-apk.sh \"说明\" 就会多一条。")
}
