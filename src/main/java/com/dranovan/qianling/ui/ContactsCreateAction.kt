/*
 * Create label in the accent color, which can only be called within a Row's content because of its
 * RowScope receiver.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dranovan.qianling.ui.theme.accent

@Composable
private fun RowScope.ContactsCreateAction() {
    Text("创建", color = accent)
}
