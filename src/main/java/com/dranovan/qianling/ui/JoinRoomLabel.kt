/*
 * Supplies the online-room caption for row-based content.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The receiver limits calls to a RowScope.
 */
@Composable private fun RowScope.JoinRoomLabel() = Text("联机房间")
