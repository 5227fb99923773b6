/*
 * Lazy-list item that shows the loading text through the shared QHint component.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dranovan.qianling.ui.components.QHint

/** 列表读取中的提示。 */
@Composable
private fun LazyItemScope.ContactsLoadingHint() {
    QHint(text = "读取中…")
}
