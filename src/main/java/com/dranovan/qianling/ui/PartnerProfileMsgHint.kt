/*
 * Shows the current msg text as a hint in a lazy list item, styled as an error when it starts with
 * 没.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.ui.components.QHint

internal class PartnerProfileMsgHint(private val msg: MutableState<String>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // 以“没”开头的消息按错误提示显示
        QHint(msg.value, isError = msg.value.startsWith("没"))
    }
}
