/*
 * Agree label in the accent color; its RowScope receiver means it can only be called inside a
 * Row's content.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dranovan.qianling.ui.theme.accent

@Composable
private fun RowScope.ContactsAgreeAction() {
    Text("同意", color = accent)
}
