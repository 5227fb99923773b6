/*
 * Composes the workbench and its neighbouring screens straight into the rule's activity, with a
 * StandIn server and, where a test needs replies, a python model process on free ports, then
 * drives them by text while moving the test clock by hand. page selects the screen that show()
 * composes; tests change it to leave and re-enter a screen so it loads again. signIn registers a
 * fresh account and keeps its token, and every started process adds a closer that tearDown runs.
 */
package com.dranovan.qianling

import android.content.Context
import android.os.Environment
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.LocalPluginsScreen
import com.dranovan.qianling.ui.PlatformScreen
import com.dranovan.qianling.ui.PluginManagerScreen
import com.dranovan.qianling.ui.WorkbenchScreen
import com.dranovan.qianling.ui.theme.QianlingTheme
import com.dranovan.qianling.workbench.BrainRunner
import com.dranovan.qianling.workbench.WorkbenchTools
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkbenchTest {
    /**
     * Effects' IO work runs on a real IO thread, so replies can arrive late while the screen goes
     * on, and results resume on the main thread when the clock moves.
     */
    @get:Rule val rule = contentComposeRuleIoOffMain()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val closers = mutableListOf<() -> Unit>()
    private lateinit var token: String
    private val page = mutableStateOf("workbench")

    /**
     * BrainRunner is stopped first; closers then run newest first, so a model process ends before
     * the server registered ahead of it.
     */
    @After fun tearDown() { BrainRunner.get(ctx).stop(); closers.reversed().forEach { it() } }

    private fun signIn(vararg serverArgs: String) {
        // Api.base moves to this server, so a second signIn in one test switches every later Api
        // call and the token over to the new one.
        val server = StandIn(*serverArgs).also { s -> closers += { s.close() } }
        Api.base = server.base
        token = Api.register("小青", "secret").token
    }
    private fun useModel() {
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder("python3", "stubs/model.py", "--port", "$port").redirectErrorStream(true).start()
        closers += { p.destroy(); p.waitFor() }
        // Blocks until the model process prints its first line, taken here as its sign of being
        // ready; the line itself is not checked.
        p.inputStream.bufferedReader().readLine()
        Prefs.saveModelBase(ctx, "http://127.0.0.1:$port/v1"); Prefs.saveModel(ctx, "sk-test", "deepseek-v4-flash")
    }
    private fun show() {
        rule.mainClock.autoAdvance = false   // the workbench polls forever and a focused field's cursor never idles
        // Content is set once; a change to page recomposes into another screen, and "none"
        // composes nothing, so the next change mounts the screen anew.
        rule.setContent { QianlingTheme { when (page.value) {
            "workbench" -> WorkbenchScreen(ctx, token, onOpenPage = { page.value = it })
            "plugins" -> LocalPluginsScreen(ctx) { page.value = "workbench" }
            "kernel" -> PluginManagerScreen(token) { page.value = "workbench" }
            "platform" -> PlatformScreen(token)
            else -> {}
        } } }
    }
    private fun wait(text: String, gone: Boolean = false) {
        val end = System.currentTimeMillis() + 20_000
        // Loops while presence differs from what is wanted: with gone false it waits while no node
        // shows the text, with gone true while one still does; each turn moves the clock 50 ms and
        // sleeps 10 ms.
        while (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() != gone) {
            if (System.currentTimeMillis() > end) throw AssertionError("\"$text\" ${if (gone) "still" else "not"} on screen: ${rule.screenTexts()}")
            rule.mainClock.advanceTimeBy(50); Thread.sleep(10)
        }
    }
    /**
     * performScrollTo fails when no scrollable ancestor holds the node, so that failure is ignored
     * and the first match is clicked anyway.
     */
    private fun click(text: String) = wait(text).let { rule.onAllNodesWithText(text, substring = true)[0].also { runCatching { it.performScrollTo() } }.performClick() }
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true))
    private fun ask(text: String) { field("让它做点什么").performTextInput(text); click("发送") }

    @Test fun readsAFileWithAToolShowsCountersKeepsAndClearsHistory() {
        signIn(); useModel(); addExternalStorage()
        File(Environment.getExternalStorageDirectory(), "notes.txt").apply { parentFile?.mkdirs() }
            .writeText("买牛奶，" + "记得给鱼换水。".repeat(20))
        // an older history of 130 entries: the screen keeps the newest 120
        val old = JSONArray().apply { repeat(130) { put(JSONObject().put("mine", true).put("text", "旧话$it")) } }
        // Written before show() so the screen reads all 130 entries when it opens; the assertion
        // after it shows the file rewritten, trimmed to 120.
        File(ctx.filesDir, "workbench-history.json").writeText(old.toString())
        show()
        wait("● 在跑"); wait("插件 0")
        assertEquals(120, JSONArray(File(ctx.filesDir, "workbench-history.json").readText()).length())
        click("清空"); wait("直接说你要它做什么")
        assertEquals("[]", File(ctx.filesDir, "workbench-history.json").readText())
        ask("读一下 /sdcard/notes.txt")
        wait("工作台 · 正在写")                       // the streamed draft
        wait("结果是：买牛奶")
        wait("工具 2 轮 · 1 步"); wait(" tok")
        wait("执行过程 · 1 步"); click("展开"); wait("· read_file")
        val end = System.currentTimeMillis() + 10_000     // saved once the run is over
        // The reply shows on screen before the file holds it, so the file is polled, with the
        // clock moving, for up to 10 s.
        while ("结果是：买牛奶" !in File(ctx.filesDir, "workbench-history.json").readText()) {
            check(System.currentTimeMillis() < end); rule.mainClock.advanceTimeBy(50); Thread.sleep(10)
        }
        // the history is read back when the screen opens again
        page.value = "none"; rule.mainClock.advanceTimeBy(100); page.value = "workbench"
        wait("读一下 /sdcard/notes.txt"); wait("结果是：买牛奶")
        rule.mainClock.advanceTimeBy(7_000)          // the last round's cost has faded from the lamp
        // Clicks whichever of 峰时 and 谷时 the lamp shows, after which the balance texts are
        // expected.
        click(if (rule.onAllNodesWithText("峰时").fetchSemanticsNodes().isEmpty()) "谷时" else "峰时")
        wait("账户余额"); wait("¥15.00（充值 ¥10.00 · 赠送 ¥5.00）")
    }

    @Test fun installsAPluginThenItsSettingsAreSavedViewedAndItIsDeleted() {
        signIn(); useModel(); show()
        // The plugin's meta.ui lists one field of each kind the settings page draws, in two
        // groups, with defaults that the later assertions check for on and level.
        ask("装插件 hello.mjs：export const meta = { label: '问好', desc: '开头先问好', author: '小青', version: '1.2', ui: [" +
            "{kind:'group',label:'说话'}, {kind:'switch',key:'on',label:'先问好',default:true}, {kind:'text',key:'word',label:'问候语',default:'你好'}," +
            "{kind:'textarea',key:'tail',label:'结尾',default:''}, {kind:'number',key:'times',label:'次数',default:2}," +
            "{kind:'group',label:'语气'}, {kind:'select',key:'tone',label:'语气',options:[['warm','温柔'],['cool','冷淡']],default:'warm'}," +
            "{kind:'slider',key:'level',label:'热情',min:0,max:10,default:5}] }; export function apply(ctx, config) {}")
        wait("装好了 hello.mjs"); wait("插件改好了，下次执行时生效")
        assertTrue(File(ctx.filesDir, "brain/plugins/hello.mjs").isFile)
        click("插件 1")
        wait("插件管理器"); wait("开头先问好"); wait("© 小青 · v1.2")
        // onAllNodesWithText matches exactly by default, so "设置" here and "删" below skip longer
        // texts such as "删除" or the confirm question.
        rule.onAllNodesWithText("设置")[0].performClick()
        wait("说话"); wait("先问好"); wait("温柔"); wait("冷淡"); wait("热情")
        val fields = { rule.onAllNodes(hasSetTextAction()) }   // 问候语, 结尾, 次数
        fields()[2].performTextReplacement(""); wait("次数")  // a number field can be cleared and take a minus sign
        fields()[2].performTextInput("-"); wait("-")
        fields()[2].performTextInput("3")
        fields()[0].performTextReplacement("早")
        click("冷淡")
        click("保存"); wait("保存了 hello 的设置")
        val saved = BrainRunner.get(ctx).loadPluginConfig().getJSONObject("hello")
        // times comes back as the Int -3 from the typed "-" then "3"; word and tone keep the
        // edits, while the untouched on and level keep their defaults.
        assertEquals(-3, saved.get("times")); assertEquals("早", saved.get("word")); assertEquals("cool", saved.get("tone"))
        assertEquals(true, saved.get("on")); assertEquals(5, saved.get("level"))
        rule.onAllNodesWithText("设置")[0].performClick(); wait("-3"); wait("早"); rule.onAllNodesWithText("←")[0].performClick()
        click("查看"); wait("export function apply"); click("关")
        click("删除"); wait("删掉 hello.mjs？"); rule.onAllNodesWithText("删")[0].performClick()
        wait("删了 hello.mjs"); wait("还没有插件")
        assertFalse(File(ctx.filesDir, "brain/plugins/hello.mjs").exists())
    }

    @Test fun kernelSwitchesAreKeptPerFish() {
        signIn()
        // Two fish are made so the screen has to be switched to the second, b, whose settings are
        // then checked on the server.
        Api.createFish(token, "小蓝", "", ""); val b = Api.createFish(token, "小红", "", "")
        page.value = "kernel"; show()
        wait("为哪个助手配置："); wait("按聊天起伏调鱼的心情")
        click("小红"); repeat(10) { rule.mainClock.advanceTimeBy(50); Thread.sleep(50) }   // its switches are read
        rule.onAllNodes(isToggleable())[0].performClick()    // 情绪 on
        wait("已保存")
        click("情绪"); wait("敏感度：5"); click("含蓄 ▾"); click("直白")
        val end = System.currentTimeMillis() + 10_000
        // The server is polled for up to 10 s until mood's style there reads loud, the value the
        // choice 直白 is expected to store.
        while (Api.fishPlugins(token, b.id).second.optJSONObject("mood")?.optString("style") != "loud") {
            check(System.currentTimeMillis() < end); rule.mainClock.advanceTimeBy(50); Thread.sleep(20)
        }
        assertEquals(listOf("mood"), Api.fishPlugins(token, b.id).first)
        wait("直白 ▾")
    }

    @Test fun switchesThatCouldNotBeReadAreNotSavedOverTheFishs() {
        signIn()
        Api.createFish(token, "小蓝", "", ""); val b = Api.createFish(token, "小红", "", "")
        // 小红 starts with mood on and style loud on the server, the values that must survive the
        // failed read.
        Api.setFishPlugins(token, b.id, listOf("mood"), JSONObject().put("mood", JSONObject().put("style", "loud")))
        page.value = "kernel"; show()
        wait("为哪个助手配置："); wait("按聊天起伏调鱼的心情")
        val live = Api.base
        Api.base = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }   // nothing listens there: 小红's switches can't be read
        click("小红"); repeat(40) { rule.mainClock.advanceTimeBy(50); Thread.sleep(50) }   // both tries have failed
        Api.base = live
        // Flipping a switch after the failed reads must not write the screen's unread state over
        // the server's.
        rule.onAllNodes(isToggleable())[1].performClick()
        repeat(20) { rule.mainClock.advanceTimeBy(50); Thread.sleep(50) }
        val (keys, config) = Api.fishPlugins(token, b.id)
        assertEquals(listOf("mood") to "loud", keys to config.optJSONObject("mood")?.optString("style"))
    }

    @Test fun platformListsTheServersPluginsOrSaysThereAreNone() {
        signIn(); page.value = "platform"; show()
        wait("开放平台"); wait("角色卡"); wait("按聊天起伏调鱼的心情"); wait("mood · v1.2 · 千灵 · emotion")
        // A second server without kernel plugins takes over Api.base and the token; going through
        // "none" remounts the platform screen so it loads again.
        signIn("--no-kernel-plugins"); page.value = "none"; rule.mainClock.advanceTimeBy(100); page.value = "platform"
        wait("还没有可装的插件。")
    }

    @Test fun toolsRefuseBadPluginNamesAndMissingFiles() {
        signIn()
        val brain = BrainRunner.get(ctx)
        fun run(name: String, vararg a: Pair<String, String>) =
            WorkbenchTools.run(ctx, token, brain, name, JSONObject(a.toMap()), {})
        // A name with a path part and one not ending in .mjs are both refused with the 装不了 prefix.
        assertTrue(run("install_plugin", "name" to "../x.mjs", "code" to "export const a = 1").startsWith("装不了"))
        assertTrue(run("install_plugin", "name" to "x.js", "code" to "export const a = 1").startsWith("装不了"))
        assertTrue(run("read_file", "path" to "/sdcard/none.txt").startsWith("读不了"))
        assertTrue(run("remove_plugin", "name" to "none.mjs").startsWith("没有这个插件"))
        run("memory_write", "text" to "主人爱喝茶")
        assertEquals("- 主人爱喝茶", WorkbenchTools.memoryTop(ctx, 8))
        assertEquals("没记过：咖啡", run("memory_search", "query" to "咖啡"))
    }
}
