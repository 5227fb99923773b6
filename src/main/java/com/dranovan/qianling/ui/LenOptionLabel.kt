/*
 * Renders one reply-length option's label, with a check mark in front when the shared len value
 * equals this option's key.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.LenOptionLabel(key: String, label: String, len: MutableState<String>) {
    Text(if (len.value == key) "✓ $label" else label)
}
