/*
 * Shows a shortened search label while searchBusy is true and the normal label otherwise, in the
 * accent color.
 */
package com.dranovan.qianling.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.ui.theme.accent

@Composable
internal fun SearchBusyLabel(searchBusy: MutableState<Boolean>) {
    Text(text = if (searchBusy.value) "搜…" else "搜索", color = accent)
}
