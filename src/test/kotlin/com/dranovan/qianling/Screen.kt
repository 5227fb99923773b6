package com.dranovan.qianling

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import java.io.File
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/**
 * createEmptyComposeRule(), but with the app's effects resumed on the main thread as on a phone: ui-test's default
 * unconfined dispatcher resumes a LaunchedEffect on the IO thread that finished its withContext(IO) work, where
 * its state writes race the main thread's layout ("LayoutNode should be attached to an owner"). Queued
 * continuations run when the test clock moves (waitForText moves it).
 */
@OptIn(ExperimentalTestApi::class)
fun emptyComposeRule() = AndroidComposeTestRule<TestRule, ComponentActivity>(
    TestRule { base, _ -> base }, StandardTestDispatcher()) { error("this rule starts no activity") }

/** createAndroidComposeRule<ComponentActivity>() with the app's effects on the main thread, as [emptyComposeRule]. */
@OptIn(ExperimentalTestApi::class)
fun contentComposeRule() = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())

/** Answers the picker (image, video, file or document) the screen just started with [file]. */
fun AndroidComposeTestRule<*, out ComponentActivity>.answerPicker(file: File) = runOnIdle {
    val a = shadowOf(activity)
    a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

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

/** Waits in real time (the app's network calls run on real threads) until [text] shows (as text or image
 *  description), moving the screen's clock on by [clockMs] (at least 20 ms) at each look, so queued effects and
 *  the screen's own delays run. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000, clockMs: Long = 0) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
        if (System.currentTimeMillis() > end) throw AssertionError("no \"$text\" on screen: ${screenTexts()}")
        Thread.sleep(20)
        mainClock.advanceTimeBy(maxOf(clockMs, 20))
    }
}

/**
 * [emptyComposeRule], but the app's withContext(Dispatchers.IO) work in its effects really runs on an IO thread, as on a
 * phone (a reply can come late while the screen goes on), and resumes on the main thread when the clock moves. Under
 * [emptyComposeRule] the TestDispatcher stays in the recomposer's context beside ui-test's own interceptor, which
 * withContext(IO) keeps, so that work runs on the main thread there.
 */
@OptIn(ExperimentalTestApi::class)
fun emptyComposeRuleIoOffMain() = AndroidComposeTestRule<TestRule, ComponentActivity>(
    TestRule { base, _ -> base }, GivingWay(StandardTestDispatcher())) { error("this rule starts no activity") }

/** [contentComposeRule] with the effects' IO work off the main thread, as [emptyComposeRuleIoOffMain]. */
@OptIn(ExperimentalTestApi::class)
fun contentComposeRuleIoOffMain() = createAndroidComposeRule(ComponentActivity::class.java, GivingWay(StandardTestDispatcher()))

/** An effect context holding [d] that gives way to the interceptor ui-test adds to it (ui-test still finds [d] in it). */
private class GivingWay(private val d: TestDispatcher) : CoroutineContext {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = d[key]
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = d.fold(initial, operation)
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = EmptyCoroutineContext
}
