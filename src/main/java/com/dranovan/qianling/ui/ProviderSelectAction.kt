/*
 * Function object that copies a provider's choice into shared Compose states, keeping the existing
 * base and model values where the provider gives none.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

/** 选中一个模型服务商：填入它的名称、地址，并在当前模型不在其列表里时换成第一个。 */
internal class ProviderSelectAction(
    private val provider: ModelProvider,
    private val providerState: MutableState<String>,
    private val modelBaseState: MutableState<String>,
    private val modelNameState: MutableState<String>,
    private val modelMsgState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        providerState.value = provider.label
        if (provider.base.isNotEmpty()) modelBaseState.value = provider.base
        // An empty list or a current model already in the list leaves the model unchanged; for
        // example, models [a, b] with current c gives a.
        if (provider.models.isNotEmpty() && modelNameState.value !in provider.models) {
            modelNameState.value = provider.models.first()
        }
        modelMsgState.value = ""
    }
}
