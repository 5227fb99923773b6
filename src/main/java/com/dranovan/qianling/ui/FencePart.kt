package com.dranovan.qianling.ui

// 文本片段：code 为 true 时是 ``` 代码块，lang 为其语言
internal data class FencePart(val text: String, val code: Boolean, val lang: String = "")
