/*
 * Composes either the partner tab or the partner settings page directly, chosen by the page state,
 * for a user registered on a StandIn server. Tests seed fish, memories and chats through Api or
 * raw HTTP posts, then check both the screen and what Api reads back. autoAdvance is off, so every
 * wait helper steps the test clock in 50 ms steps while sleeping in real time, with a 20-second
 * deadline. signIn runs before open, which needs the token. The ModelStandIn process starts only
 * through useModel, which also saves its address and key in Prefs for the app to read.
 */
package com.dranovan.qianling

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.data.TalkPluginStore
import com.dranovan.qianling.ui.PartnerScreen
import com.dranovan.qianling.ui.PartnerSettingsScreen
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOn
import com.dranovan.qianling.ui.theme.QianlingTheme
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs stubs/model.py (the model-server stand-in) on a free port. */
private class ModelStandIn : AutoCloseable {
    /**
     * Binding port 0 lets the system pick a free port; the socket is closed at once so the script
     * can bind that port.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"
    /**
     * The script gets sk-right as its key; the model-settings test shows that any other key is
     * answered with Authentication Fails.
     */
    private val proc = ProcessBuilder("python3", "stubs/model.py", "--port", "$port", "--key", "sk-right")
        .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
    /**
     * Blocks until the script's first output line, which must contain listening, so no test calls
     * it before it serves; stderr is merged into that stream.
     */
    init { check(proc.inputStream.bufferedReader().readLine()?.contains("listening") == true) }
    /**
     * Waits for the process to exit after destroying it, so nothing from this test outlives
     * tearDown.
     */
    override fun close() { proc.destroy(); proc.waitFor() }
}

/** The partner tab (PartnerScreen, composed as HomeScreen's partner tab) and what it opens. */
@RunWith(RobolectricTestRunner::class)
class PartnerTest {
    @get:Rule val rule = contentComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = StandIn()
    /**
     * Null until useModel runs; tearDown closes it only if it was started.
     */
    private var model: ModelStandIn? = null
    private lateinit var token: String

    @After fun tearDown() { server.close(); model?.close() }

    /**
     * Registers a fresh user and stores its token. It then creates one fish per name, with intro
     * and persona built from that name, and returns them in order so tests can destructure them.
     */
    private fun signIn(vararg fish: String): List<FishItem> {
        Api.base = server.base
        token = Api.register("小青", "secret").token
        return fish.map { Api.createFish(token, it, "$it 的介绍", "$it 的设定") }
    }

    /** "partner" is the tab itself; "settings" is the partner settings page (opened from 设置). */
    private val page = mutableStateOf("partner")
    private fun open(start: String = "partner") {
        page.value = start
        // With automatic advancing off, screen delays run only when a helper steps mainClock.
        rule.mainClock.autoAdvance = false
        // page.value is read inside setContent, so changing it recomposes to the other page;
        // onBack returns from settings to the tab.
        rule.setContent { QianlingTheme { if (page.value == "partner") PartnerScreen(token) else PartnerSettingsScreen(token, onBack = { page.value = "partner" }) } }
    }
    /** Like waitForText, but moves the test clock on (autoAdvance is off: a focused field's cursor never idles). */
    private fun wait(text: String) {
        val end = System.currentTimeMillis() + 20_000
        // Substring match, so a partial label such as "今天 · " finds the longer text.
        while (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            // The error lists every text on screen, to show what was there instead.
            if (System.currentTimeMillis() > end) throw AssertionError("no \"$text\" on screen: ${rule.screenTexts()}")
            rule.mainClock.advanceTimeBy(50); Thread.sleep(10)
        }
    }
    /**
     * Clicks a node whose whole text matches. A substring click on 删除 would also match 删除这条鱼 and
     * the dialog title 删除「小绿」？.
     */
    private fun exact(text: String) = wait(text).let { rule.onAllNodesWithText(text)[0].performClick() }
    private fun waitGone(text: String) {
        val end = System.currentTimeMillis() + 20_000
        while (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" still on screen" }; rule.mainClock.advanceTimeBy(50); Thread.sleep(10)
        }
    }
    /**
     * Waits, then taps the first substring match; scroll failures are ignored as in HomeTest's
     * click.
     */
    private fun click(text: String) = wait(text).let { rule.onAllNodesWithText(text, substring = true)[0].also { runCatching { it.performScrollTo() } }.performClick() }
    private fun type(field: String, text: String) = rule.onNode(hasSetTextAction() and hasText(field, substring = true)).performTextInput(text)
    /**
     * Starts the model process once per test and reuses it. Saves its base and the given key in
     * Prefs, so useModel("") stores a blank key.
     */
    private fun useModel(key: String = "sk-right") {
        model = model ?: ModelStandIn()
        Prefs.saveModelBase(ctx, model!!.base); Prefs.saveModel(ctx, key, "deepseek-v4-flash")
    }
    private fun pickWith(file: File) = rule.answerPicker(file)
    /**
     * Authenticated POST that bypasses Api, so a memory can carry a chosen createdAt; returns the
     * HTTP status after disconnecting.
     */
    private fun post(path: String, body: JSONObject) = (URL(server.base + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true; setRequestProperty("Authorization", "Bearer $token")
        outputStream.use { it.write(body.toString().toByteArray()) }; responseCode.also { disconnect() }
    }

    @Test fun detailShowsMoodMemoriesAndSwitchesPartner() {
        val (a, _) = signIn("小蓝", "小红")
        Api.sendFishChat(token, a.id, "今天下雨了")
        open()
        wait("小蓝现在有点开心")
        wait("2 条记忆"); wait("主人说：今天下雨了")
        wait("最近 7 天"); wait("安心")
        val today = SimpleDateFormat("MM-dd", Locale.CHINA).format(Date())
        // Existing comment applies; the label uses the same MM-dd format with the CHINA locale.
        wait(today)       // the week chart's day labels show once a day has mood data
        click("切换"); wait("换一条一起生活的鱼")
        click("小红")
        wait("小红现在有点开心")
    }

    @Test fun diaryPagesByDayJumpsAndDeletesThenActivityLog() {
        val (a) = signIn("小蓝")
        // 3 × 86,400,000 ms = 259,200,000 ms, three days back, so this memory lands on another day
        // than the sign-up memory.
        val old = System.currentTimeMillis() - 3 * 86_400_000L
        assertEquals(200, post("/api/partner/${a.id}/memories", JSONObject().put("text", "一起看了海").put("createdAt", old)))
        open()
        // Two memories give two pages here, the sign-up memory on page 1 and the older one on page
        // 2.
        click("日记本"); wait("第 1 / 2 页"); wait("和小青认识了")
        click("今天 · "); wait("翻到哪一天")
        // The day is picked by its M月d日 label, formatted from the same timestamp.
        click(SimpleDateFormat("M月d日", Locale.CHINA).format(Date(old)))
        wait("一起看了海"); wait("第 2 / 2 页")
        // × deletes the shown memory; afterwards one page remains and Api returns only the sign-up
        // memory.
        click("×")
        wait("第 1 / 1 页")
        assertEquals(listOf("和小青认识了"), Api.partnerMemories(token, a.id).second.map { it.text })
        click("‹ 返回"); click("动态日志")
        wait("来到了小青的鱼缸")
        click("返回鱼缸"); wait("1 条记忆")
    }

    @Test fun chatOnThePhoneStoresTheModelReplyOrShowsTheNote() {
        signIn("小蓝"); open()
        click("去聊天台跟它说话"); wait("还没说过话")
        rule.onNode(hasSetTextAction()).performTextInput("你好")
        // With no model settings saved, the send shows a note instead of a reply.
        click("↑"); wait("还没配模型：去「账号 → 服务器」填模型地址和钥匙")
        useModel()
        rule.onNode(hasSetTextAction()).performTextInput("在吗")
        click("↑"); wait("小蓝听到你说「在吗」")
        // The reply is stored on the server: the fish's last chat message is the model text,
        // ending in 。, which the screen check above matched as a substring.
        assertEquals("小蓝听到你说「在吗」。", Api.fishChat(token, Api.me(token).second[0].id).messages.last().text)
    }

    @Test fun profileChangesAvatarNameAndDeletesAfterConfirming() {
        val (a) = signIn("小蓝")
        // A 640×320 PNG; the saved avatar is decoded below as 160×80, a quarter of each side with
        // the 2:1 ratio kept.
        val png = File.createTempFile("pic", ".png").apply {
            outputStream().use { Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        open("settings")
        click("小蓝"); wait("点这里从相册挑一张")
        click("点这里从相册挑一张"); pickWith(png); wait("清空头像")
        rule.onNode(hasSetTextAction() and hasText("小蓝")).performTextReplacement("小绿")
        exact("保存"); wait("改好了")
        val saved = Api.me(token).second.single()
        assertEquals("小绿", saved.name)
        // The part after the comma is the Base64 image data; flag 0 is Base64.DEFAULT.
        val bytes = android.util.Base64.decode(saved.avatar.substringAfter(","), 0)
        val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The avatar is stored as a JPEG data URL even though a PNG was picked.
        assertTrue(saved.avatar.startsWith("data:image/jpeg;base64,"))
        assertEquals(160 to 80, bmp.width to bmp.height)
        click("小绿"); click("删除这条鱼"); wait("删除「小绿」？")
        exact("删除"); wait("删掉了")
        assertTrue(Api.me(token).second.none { it.id == a.id })
    }

    @Test fun replyStyleIsSavedAndReadBack() {
        signIn("小蓝")
        open("settings")
        // onLast picks the last of several nodes showing 小蓝.
        click("伙伴回话"); wait("关闭"); rule.onAllNodesWithText("小蓝").onLast().performClick(); wait("扭蛋鱼")
        click("详细")
        rule.onAllNodes(isToggleable())[0].performClick()   // 思考深度 on
        rule.onAllNodes(isToggleable())[1].performClick()   // 农场工具 off
        exact("保存"); wait("回话设置存好了")
        val f = Api.me(token).second.single()
        // With 详细 chosen, replyLen is saved as long, and the two toggles become replyThink true
        // and replyPlugins false.
        assertEquals(Triple("long", true, false), Triple(f.replyLen, f.replyThink, f.replyPlugins))
        click("伙伴回话"); wait("关闭"); rule.onAllNodesWithText("小蓝").onLast().performClick(); wait("扭蛋鱼")
        // After reopening, the first toggle reads back as on, so the saved value is shown.
        rule.onAllNodes(isToggleable())[0].assertIsOn()
    }

    @Test fun emptyStateLeadsToCreatingAFishThatBecomesThePartner() {
        // signIn with no names leaves the user with no fish, so the tab opens in its empty state.
        signIn(); open()
        wait("在海岸里增养一条鱼"); click("去增养鱼")
        wait("还没有伙伴"); click("加伙伴"); wait("加一条鱼")
        type("名字", "小蓝"); type("介绍", "爱吃虾"); type("补充设定", "说话慢")
        // onLast taps the form's 加伙伴 button, not the earlier entry that opened the form.
        rule.onAllNodesWithText("加伙伴").onLast().performClick()
        // Waits for the form to close before looking for the new fish in the list.
        waitGone("加一条鱼"); wait("小蓝")
        val f = Api.me(token).second.single()
        assertEquals(Triple("小蓝", "爱吃虾", "说话慢"), Triple(f.name, f.intro, f.persona))
        click("← 设置"); wait("小蓝现在")
    }

    @Test fun modelSettingsTestsTheKeyAndSaves() {
        signIn(); useModel(""); open("settings")
        click("模型设置"); wait("API Key")
        type("API Key", "sk-wrong"); click("Pro"); wait("✓ Pro")
        click("测一下"); wait("没通：Authentication Fails")
        // onNode requires exactly one match, so the key field is the only text field on this page.
        rule.onNode(hasSetTextAction()).performTextReplacement("sk-right")
        click("测一下"); wait("通了")
        exact("存"); wait("模型设置存好了")
        // Only the second test, with sk-right, passed; the saved pair is what 存 wrote.
        assertEquals("sk-right" to "deepseek-v4-pro", Prefs.modelKey(ctx) to Prefs.modelName(ctx))
    }

    @Test fun talkPluginsImportToggleDeleteAndReachThePrompt() {
        signIn("小蓝")
        val json = File.createTempFile("plug", ".json").apply {
            // Three entries, the last without content; the screen reports two imported, so the
            // entry with no content is not kept.
            writeText("""{"plugins":[{"name":"爱撒娇","content":"多用语气词"},{"name":"话痨","content":"说很多"},{"name":"空的"}]}""")
        }
        open("settings")
        click("插件"); wait("还没有插件")
        click("导入"); pickWith(json); wait("导入了 2 个插件")
        // The second 删 button belongs to 话痨; 爱撒娇 is left.
        rule.onAllNodesWithText("删")[1].performClick(); wait("删掉了「话痨」")
        assertEquals(listOf("爱撒娇"), TalkPluginStore.list(ctx).map { it.name })
        val toggle = rule.onAllNodes(isToggleable())[0]
        // With the only plugin switched off, the prompt is empty; it is switched back on before
        // editing.
        toggle.performClick(); rule.waitForIdle()
        assertEquals("", TalkPluginStore.prompt(ctx))
        toggle.performClick(); rule.waitForIdle()
        exact("改"); wait("编辑插件")
        rule.onNode(hasSetTextAction() and hasText("多用语气词")).performTextReplacement("句尾带个呀")
        exact("保存"); wait("改好了")
        // Each enabled plugin adds a prompt line of the form "- name：content", with the edited
        // content.
        assertTrue(TalkPluginStore.prompt(ctx).contains("- 爱撒娇：句尾带个呀"))
        useModel()
        click("返回"); click("← 设置")
        click("去聊天台跟它说话"); wait("还没说过话")
        rule.onNode(hasSetTextAction()).performTextInput("你好")
        // The model reply names the enabled plugin, so its prompt reached the chat request.
        click("↑"); wait("按「爱撒娇」的方式回你")
    }
}
