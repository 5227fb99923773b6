package com.dranovan.qianling.ui.components

/** Width class of the current window. */
enum class WindowWidth { Compact, Medium, Expanded }
