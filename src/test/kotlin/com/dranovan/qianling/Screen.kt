package com.dranovan.qianling

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule

/** The texts on screen, top to bottom, each once (field contents and image descriptions included). */
fun ComposeTestRule.screenTexts(): List<String> {
    val out = LinkedHashSet<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
        n.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out.toList()
}

/** Waits in real time (the app's network calls run on real threads) until [text] shows (as text or image description). */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
        if (System.currentTimeMillis() > end) throw AssertionError("no \"$text\" on screen: ${screenTexts()}")
        Thread.sleep(20)
    }
}
