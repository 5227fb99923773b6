/*
 * Renders the one-day mute label in accent colour inside a row.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.accent

/**
 * Needs a RowScope receiver.
 */
object MuteOneDayLabel { @Composable operator fun RowScope.invoke() = Text("禁言 1 天", color = accent) }
