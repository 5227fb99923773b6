package com.dranovan.qianling

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.music.MusicStore
import java.time.Duration
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import kotlin.math.abs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * The start command (start.sh): MainActivity under Robolectric, pointed at the server in -Dbase
 * through the app's own setting, driven by the steps in the file -Dsteps (README lists them).
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunner {
    @get:Rule val rule = emptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var pick: File? = null

    @Test fun run() {
        addExternalStorage()
        Prefs.saveApiBase(ctx, System.getProperty("base") ?: "http://127.0.0.1:8789")
        System.getProperty("modelbase").orEmpty().let { if (it.isNotBlank()) Prefs.saveModelBase(ctx, it) }
        System.getProperty("musicbase").orEmpty().let { if (it.isNotBlank()) MusicStore(ctx).apiBase = it }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        show("start")
        val steps = System.getProperty("steps").orEmpty().let { if (it.isBlank()) emptyList() else File(it).readLines() }
        for (step in steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val cmd = step.substringBefore(' ')
            val arg = step.substringAfter(' ', "")
            when (cmd) {
                "click" -> Regex("(.+) #(\\d+)").matchEntire(arg).let { m -> click(m?.groupValues?.get(1) ?: arg, m?.groupValues?.get(2)?.toInt() ?: 0) }
                "type" -> find(arg.substringBefore('='), hasSetTextAction()).performTextReplacement(arg.substringAfter('='))
                "switch" -> switch(arg)
                "wait" -> rule.waitForText(arg, clockMs = 20)
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "pick" -> pick = File(arg).absoluteFile
                "restart" -> { scenario.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }
                "shot" -> scenario.onActivity { shot(it, arg) }
                "game" -> game(arg)
                "web" -> web(arg)
                "clock" -> repeat(arg.toInt() / 10) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(10)); rule.mainClock.advanceTimeBy(10); Thread.sleep(2)
                }
                else -> error("unknown step: $step")
            }
            show(step)
        }
        scenario.close()
    }

    /** The node described as [text] (an icon) or showing it (exact before substring) that also matches [kind], else any showing it;
     *  with [nth] (from 1), the nth, top to bottom, of the nodes of [kind] that show [text] or are described as it;
     *  [exact] leaves substrings out; while a dialog is open, only what is in it (it covers the rest). */
    private fun find(text: String, kind: SemanticsMatcher, nth: Int = 0, exact: Boolean = false): SemanticsNodeInteraction {
        if (nth > 0) return rule.onAllNodes(inView((hasText(text) or hasContentDescription(text)) and kind)).let { all ->
            val order = all.fetchSemanticsNodes().withIndex().sortedWith(compareBy({ it.value.boundsInRoot.top }, { it.value.boundsInRoot.left }))
            all[order.getOrNull(nth - 1)?.index ?: error("no \"$text\" #$nth on screen: ${rule.screenTexts()}")]
        }
        return listOfNotNull(
            hasContentDescription(text) and kind,
            hasText(text) and kind, (hasText(text, substring = true) and kind).takeUnless { exact }, hasText(text),
            hasText(text, substring = true).takeUnless { exact }, hasContentDescription(text),
        ).map(::inView).firstOrNull { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
            ?.let { rule.onAllNodes(it)[0] } ?: error("no \"$text\" on screen: ${rule.screenTexts()}")
    }

    private fun inView(m: SemanticsMatcher) = if (rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()) m else m and hasAnyAncestor(isDialog())

    /** Clicks what [find] finds, waiting for it as `wait` does (20 s) while the lazy lists on screen page through what
     *  they hold (an exact match first, till a list is back at its start), then scrolls the lists around it until it
     *  shows, in bounded steps; fails with the screen's texts. */
    private fun click(text: String, nth: Int) {
        val end = System.currentTimeMillis() + 20_000
        val lazy = { rule.onAllNodes(inView(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex))).fetchSemanticsNodes() }
        var exact = lazy().isNotEmpty()
        var node = runCatching { find(text, hasClickAction(), nth, exact) }
        while (node.isFailure && System.currentTimeMillis() < end) {
            if (lazy().map(::page).any { it }) exact = false
            Thread.sleep(50); rule.mainClock.advanceTimeBy(50)
            node = runCatching { find(text, hasClickAction(), nth, exact) }
        }
        val target = node.getOrThrow()
        generateSequence(target.fetchSemanticsNode().parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }
            .forEach { scrollIntoView(target, it) }
        if (target.fetchSemanticsNode().boundsInRoot.isEmpty) error("\"$text\" can't be brought into view: ${rule.screenTexts()}")
        target.performClick()
    }

    /** Scrolls [list] until [target] shows in it, at most 10 steps, stopping when the list no longer moves (at its end). */
    private fun scrollIntoView(target: SemanticsNodeInteraction, list: SemanticsNode) {
        fun delta(lo: Float, hi: Float, vLo: Float, vHi: Float) = if (lo < vLo) lo - vLo else if (hi > vHi) minOf(hi - vHi, lo - vLo) else 0f
        repeat(10) {
            val view = list.boundsInRoot
            val t = target.fetchSemanticsNode().let { Rect(it.positionInRoot, it.size.toSize()) }
            val dx = delta(t.left, t.right, view.left, view.right); val dy = delta(t.top, t.bottom, view.top, view.bottom)
            if (dx == 0f && dy == 0f) return
            rule.runOnUiThread { list.config[SemanticsActions.ScrollBy].action?.invoke(dx, dy) }
            rule.waitForIdle()
            if (target.fetchSemanticsNode().positionInRoot == t.topLeft) return
        }
    }

    /** Pages a lazy list on by its own size, or back to its start once at its end (then true): it holds only what is in view. */
    private fun page(list: SemanticsNode): Boolean {
        val v = list.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
        val axis = v ?: list.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) ?: return true
        val atEnd = axis.value() >= axis.maxValue()
        rule.runOnUiThread {
            if (atEnd) list.config[SemanticsActions.ScrollToIndex].action?.invoke(0)
            else list.config[SemanticsActions.ScrollBy].action?.invoke(if (v == null) list.size.width.toFloat() else 0f, if (v == null) 0f else list.size.height.toFloat())
        }
        return atEnd
    }

    /** Flips the switch on the row that shows [text] (the switch nearest to it, top to bottom). */
    private fun switch(text: String) {
        val row = find(text, hasText(text)).fetchSemanticsNode().boundsInRoot.center.y
        val all = rule.onAllNodes(isToggleable())
        all[all.fetchSemanticsNodes().withIndex().minByOrNull { abs(it.value.boundsInRoot.center.y - row) }?.index
            ?: error("no switch on screen")].performClick()
    }

    /** Lets the app settle (texts unchanged for 600 ms, at most 8 s; its clock runs meanwhile, as on a phone),
     *  answers a pending picker, prints the screen. */
    private fun show(step: String) {
        val end = System.currentTimeMillis() + 8_000
        var last = rule.screenTexts()
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - since < 600) {
            Thread.sleep(50)
            rule.mainClock.advanceTimeBy(50)
            answerPicker()
            val now = rule.screenTexts()
            if (now != last) { last = now; since = System.currentTimeMillis() }
        }
        println("── $step")
        last.forEach { println("   $it") }
    }

    private fun answerPicker() {
        val file = pick ?: return
        scenario.onActivity { a ->
            // what the app opened for a result that is no picker (a settings page at start) gets no file
            val started = generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { it.intent.action.orEmpty()
                .let { i -> i in listOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK) || i.endsWith("PICK_IMAGES") } }
                ?: return@onActivity
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            pick = null
        }
    }

    private var game: ActivityController<GameActivity>? = null

    /** The game page, played as a page would (a WebView runs none here): open the game the app started,
     *  load (the page-load callback), close (the page's AndroidClose.close()). */
    private fun game(arg: String) {
        val web = { game!!.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView }
        when (arg) {
            "open" -> {
                var i: Intent? = null
                scenario.onActivity { i = shadowOf(it).nextStartedActivity }
                game = Robolectric.buildActivity(GameActivity::class.java, i ?: error("the app started no activity")).setup()
                println("   GameActivity url=${i!!.getStringExtra("url")} name=${i!!.getStringExtra("name")} loaded=${shadowOf(web()).lastLoadedUrl}")
            }
            "load" -> { web().let { shadowOf(it).webViewClient.onPageFinished(it, it.url) }; println("   evaluated: ${shadowOf(web()).lastEvaluatedJavascript}") }
            "close" -> {
                (shadowOf(web()).getJavascriptInterface("AndroidClose") as GameActivity.CloseBridge).close()
                shadowOf(Looper.getMainLooper()).idle()
                println("   GameActivity finishing=${game!!.get().isFinishing}")
                if (game!!.get().isFinishing) { game!!.pause().stop().destroy(); game = null }
            }
            else -> error("unknown game step: $arg")
        }
    }

    /** The web page on screen, played as it would (a WebView runs none here): posts its form [form] to the page's
     *  address, keeps the cookie the answer sets in the WebView's store, fires the page-load callback. */
    private fun web(form: String) = scenario.onActivity { a ->
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val w = find(a.window.decorView) ?: error("no web page on screen")
        val url = shadowOf(w).lastLoadedUrl
        val c = (URL(url).openConnection() as HttpURLConnection).apply { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(form.toByteArray()) } }
        println("   web page $url answered ${c.responseCode}, cookie ${c.getHeaderField("Set-Cookie")}")
        c.getHeaderField("Set-Cookie")?.let { CookieManager.getInstance().setCookie(url, it) }
        shadowOf(w).webViewClient.onPageFinished(w, url)
    }

    private fun shot(a: Activity, name: String) {
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val img = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, bmp.width, bmp.height, px, 0, bmp.width) }
        val out = File("target/$name.png")
        ImageIO.write(img, "png", out)
        println("   (saved ${out.path})")
    }
}
