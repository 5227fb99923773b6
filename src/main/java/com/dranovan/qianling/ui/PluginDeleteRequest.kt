/*
 * Click handler object that records its plugin name as the one awaiting deletion in shared state.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

class PluginDeleteRequest(
    private val name: String,
    private val deleting: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = name
    }
}
