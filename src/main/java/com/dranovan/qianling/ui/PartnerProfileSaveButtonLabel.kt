/*
 * Picks the save button's text from busy, showing the in-progress wording while it is true, always
 * in the accent colour.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.ui.theme.accent

/** 保存按钮文字，保存中时显示进度 */
internal class PartnerProfileSaveButtonLabel(
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading busy.value recomposes the label when saving starts or ends.
        Text(
            text = if (busy.value) "保存中…" else "保存",
            color = accent,
        )
    }
}
