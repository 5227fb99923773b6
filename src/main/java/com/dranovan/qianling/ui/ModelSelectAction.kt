/*
 * Function object that, when invoked, writes its fixed model name into a shared Compose state.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

/** 选中一个模型名。 */
internal class ModelSelectAction(
    private val model: String,
    private val modelNameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        modelNameState.value = model
    }
}
