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
