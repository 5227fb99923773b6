/*
 * Chooses the text for a registration switch from shared state, offering the opposite of the
 * current setting.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dranovan.qianling.ui.theme.accent

internal class RegOpenLabel(
    private val regOpen: MutableState<Boolean?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Only true counts as open, so both false and null show the open action.
        Text(
            text = if (regOpen.value == true) "关掉" else "打开",
            color = accent,
        )
    }
}
