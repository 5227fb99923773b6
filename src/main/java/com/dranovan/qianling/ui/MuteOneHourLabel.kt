package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranovan.qianling.ui.theme.accent

/** Text-button label for a one-hour mute. */
object MuteOneHourLabel { @Composable operator fun RowScope.invoke() = Text("禁言 1 小时", color = accent) }
