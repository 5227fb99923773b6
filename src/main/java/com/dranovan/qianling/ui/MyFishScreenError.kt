/*
 * Shows the shared err text as an error-styled hint inside a lazy list item, and recomposes
 * whenever err changes.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dranovan.qianling.ui.components.QHint

/** err 提示行。 */
class MyFishScreenError(private val err: MutableState<String>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        QHint(err.value, isError = true)
    }
}
