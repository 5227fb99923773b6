package com.dranovan.qianling.ui.theme

// Lower-case names the screens import; each is the value of that name in Theme.kt
// (a file of its own, since in Theme.kt both would compile to the same JVM getter).
val accent = Accent
val accentBlue = AccentBlue
val accentCyan = AccentCyan
val textMain = TextMain
val textMuted = TextMuted
val panel = Panel
val panelHigh = PanelHigh
val line = Line
val fieldBg = FieldBg
val fieldShape = FieldShape
val pillShape = PillShape

// Names with no counterpart in Theme.kt, each set to the nearest colour there.
val textFaint = TextMuted.copy(alpha = 0.75f)
val CardBg = PanelHigh
val Ink = TextMain
val Ink3 = TextMuted
val OnAccent = androidx.compose.ui.graphics.Color.White
val Dust2 = TextMuted
val Dust3 = TextMuted.copy(alpha = 0.75f)
val Danger2 = androidx.compose.ui.graphics.Color(0xFFE5735F)
val Gold500 = androidx.compose.ui.graphics.Color(0xFFE8B33A)

/** The admin screen's colour names. */
object T { val Berry = AccentPink; val Ink = TextMain }
val HmHint = TextMuted
