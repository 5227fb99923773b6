/*
 * Shows the shared msg text as a hint inside a lazy list item.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dranovan.qianling.ui.components.QHint

/** msg 提示行。 */
class MyFishScreenMessage(private val msg: MutableState<String>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Text starting with 没 is styled as an error, and any other text is shown as a plain hint.
        QHint(msg.value, isError = msg.value.startsWith("没"))
    }
}
