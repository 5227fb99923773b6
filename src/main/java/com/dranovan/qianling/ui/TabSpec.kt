/*
 * Describes one tab: its label, outlined and filled icons, and an optional emoji.
 */
package com.dranovan.qianling.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class TabSpec(val label: String, val outlined: ImageVector, val filled: ImageVector, val emoji: String? = null)
