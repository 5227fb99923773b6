package com.dranovan.qianling.ui

import androidx.compose.ui.graphics.Color

// 心镜情绪轴：键、中文名、表情与情绪色
data class MoodAxis(
    val key: String, val label: String, val emoji: String, val color: Color,
)
