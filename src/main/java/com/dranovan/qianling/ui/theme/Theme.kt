/*
 * Defines a light blue palette, corner shapes and a type scale. QianlingTheme feeds the palette
 * and type scale into MaterialTheme under a reduced font scale. QianlingCard draws a framed panel.
 * The card reads Panel, PanelLine and PanelShape directly rather than through MaterialTheme, so
 * its frame looks the same inside or outside QianlingTheme. Text placed in it still takes the
 * theme's styles when wrapped.
 */
package com.dranovan.qianling.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Values are ARGB longs with alpha in the top byte, so entries not starting with FF, such as Panel
 * or Line, are translucent.
 */
val BgTop        = Color(0xFFAEDEF7)
val BgBottom     = Color(0xFFE7F6FF)
val Bg           = Color(0xFFD9EFFB)
val Panel        = Color(0xE8E4F2FF)
val PanelHigh    = Color(0xF5EDF7FF)
val Line         = Color(0x80D3E9FA)
val LineSoft     = Color(0x66D3E9FA)
val TextMain     = Color(0xFF173A57)
val TextMuted   = Color(0xFF5D7D96)
val Accent       = Color(0xFF2E9FE6)
val AccentDeep   = Color(0xFF1B7BB8)
val AccentBlue   = Color(0xFF5CC4F7)
val AccentCyan   = Color(0xFF6FE0F0)
val AccentPink   = Color(0xFFFF7FA8)
val PanelLine    = Color(0xA6FFFFFF)
val FieldBg      = Color(0xF2E6F3FF)

/**
 * Roles not named here keep lightColorScheme defaults; surface and surfaceVariant are translucent
 * white, so backgrounds behind them show through.
 */
private val QianlingColors = lightColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDEBFF),
    onPrimaryContainer = Color(0xFF0B4568),
    secondary = AccentDeep,
    onSecondary = Color.White,
    background = Bg,
    onBackground = TextMain,
    surface = Color(0xCCFFFFFF),
    onSurface = TextMain,
    surfaceVariant = Color(0xE6FFFFFF),
    onSurfaceVariant = TextMuted,
    error = Color(0xFFD94C4C),
    outline = Line,
)

val PanelShape = RoundedCornerShape(22.dp)
/**
 * CardShape is the same object as PanelShape, so both always share one corner radius.
 */
val CardShape = PanelShape
val FieldShape = RoundedCornerShape(16.dp)
/**
 * A percent radius of 50 rounds the ends fully at any component height.
 */
val PillShape = RoundedCornerShape(50)

/**
 * Each style sets only size, weight or line height; every other attribute keeps the TextStyle
 * default.
 */
private val QianlingType = Typography(
    headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold),
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold),
    headlineSmall = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.Bold),
    titleLarge = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 21.sp),
    bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 19.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium),
)

/**
 * Content must be composed inside this function to receive the color scheme, typography and shrunk
 * text.
 */
@Composable
fun QianlingTheme(content: @Composable () -> Unit) {
    // 字体缩放整体乘以 0.88，密度保持不变
    val baseDensity = LocalDensity.current
    // Multiplying fontScale leaves dp layout alone; with a system scale of 1.0 the result is 0.88,
    // so 16.sp bodyLarge renders at the size 14.08.sp would have.
    CompositionLocalProvider(
        LocalDensity provides Density(baseDensity.density, baseDensity.fontScale * 0.88f)
    ) {
        // MaterialTheme sits inside the provider, so all text it styles resolves sp against the
        // reduced scale.
        MaterialTheme(
            colorScheme = QianlingColors,
            typography = QianlingType,
            content = content
        )
    }
}

/**
 * Modifier order matters: shadow precedes clip so the unclipped shadow stays visible, clip
 * precedes both backgrounds so they take the rounded corners, and padding comes last so it insets
 * only the content. The gradient's endY is in pixels, not dp, so the highlight band's physical
 * height varies with screen density.
 */
@Composable
fun QianlingCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // 卡片面板：圆角 22 + 带色阴影 + 顶部浅白渐变高光 + 半透描边
    Column(
        modifier = modifier
            .shadow(14.dp, PanelShape, clip = false, ambientColor = Color(0x334D9FD6), spotColor = Color(0x404D9FD6))
            .clip(PanelShape)
            .background(Panel)
            .background(
                Brush.verticalGradient(
                    listOf(Color(0x3DFFFFFF), Color(0x00FFFFFF)),
                    startY = 0f,
                    endY = 70f,
                ),
            )
            .border(BorderStroke(1.dp, PanelLine), PanelShape)
            .padding(18.dp),
    ) {
        // Children stack vertically inside the 18.dp inset.
        content()
    }
}
