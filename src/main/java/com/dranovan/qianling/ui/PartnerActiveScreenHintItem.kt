/*
 * Shows the current status message as a hint, styled as an error whenever the text starts with 没.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.ui.components.QHint

@Composable
fun LazyItemScope.PartnerActiveScreenHintItem(msg: MutableState<String>) {
    QHint(text = msg.value, isError = msg.value.startsWith("没"))
}
