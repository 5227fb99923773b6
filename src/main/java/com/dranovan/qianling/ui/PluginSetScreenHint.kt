/*
 * Shows the current status text from the shared msg state as a hint, recomposing whenever that
 * state changes.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dranovan.qianling.ui.components.QHint

private class PluginSetScreenHint(
    private val msg: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        QHint(msg.value)
    }
}
