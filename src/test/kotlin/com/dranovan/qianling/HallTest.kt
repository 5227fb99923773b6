/*
 * Drives the hall screen in Robolectric against a local StandIn server. Each test registers two
 * users through Api and composes HallScreen for the first. It then checks what the second user
 * reads back through Api.hall, or seeds messages as the second user and checks how the screen
 * shows them. Screen delays run on the compose test clock, so tests advance rule.mainClock to
 * reach the next poll. Server replies arrive in real time, so the wait helpers pair Thread.sleep
 * with clock steps under a 20-second deadline. signIn runs before open because HallScreen needs
 * the me token.
 */
package com.dranovan.qianling

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.HallScreen
import com.dranovan.qianling.ui.theme.QianlingTheme
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The hall (entered from the explore page's 大厅 tile), composed directly after signing in through Api. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HallTest {
    @get:Rule val rule = contentComposeRule()
    /**
     * JUnit builds a new HallTest for each test, so each test gets its own server and starts with
     * an empty hall; stop closes it afterwards.
     */
    private val server = StandIn()
    private lateinit var me: String
    private lateinit var other: String
    /**
     * Set only by HallScreen's back lambda given in open; only the first test reads it.
     */
    private var backed = false

    @Before fun signIn() {
        // Points Api at this test's server before any call, so both registrations and every later
        // Api call go to it.
        Api.base = server.base
        // me is the account the screen is composed for; other is a second account that seeds
        // messages and reads the hall from outside the screen.
        me = Api.register("小鱼", "pw").token
        other = Api.register("阿青", "pw").token
    }

    @After fun stop() = server.close()

    /**
     * Composes the hall for me; the trailing lambda is HallScreen's back action and only records
     * that it fired.
     */
    private fun open() = rule.setContent { QianlingTheme { HallScreen(me) { backed = true } } }

    /**
     * Top edge, in root coordinates, of the node showing exactly this text; the unmerged tree
     * reaches the text node itself. A smaller value is higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    /** Waits in real time, moving the screen's clock, until the hall as another user reads it holds [n] messages. */
    private fun hallAsOther(n: Int): List<String> {
        // After 20 s of wall time the loop returns whatever it last read, so the caller's
        // assertEquals reports the real list instead of hanging.
        val end = System.currentTimeMillis() + 20_000
        // Lets pending composition and the tap's work settle before the first read.
        rule.waitForIdle()
        while (true) {
            val texts = Api.hall(other).map { it.text }
            // Uses >= n, so extra messages also end the wait; the caller's equality check then
            // catches them.
            if (texts.size >= n || System.currentTimeMillis() > end) return texts
            // The sleep gives the real network reply time to land, and the clock step lets delayed
            // work on the screen run.
            Thread.sleep(50)
            rule.mainClock.advanceTimeBy(50)
        }
    }

    /** Answers the picker the app just started with [file]. */
    private fun pick(file: File) = rule.answerPicker(file)

    /**
     * Temp file of exactly size bytes, filled with each index truncated to a Byte; only its length
     * matters to the size check.
     */
    private fun video(size: Int) = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(size) { it.toByte() }) }

    @Test fun othersMessagesShowOldestAboveAndNewOnesPollIn() {
        Api.sayHall(other, "早上好")
        Api.sayHall(other, "有人吗")
        // Two messages exist before composing, so the first load shows them; the third arrives
        // only through a poll.
        open()
        rule.waitForText("有人吗")
        Api.sayHall(other, "来了个新的")
        rule.mainClock.advanceTimeBy(4_000) // the poll's delay runs on the test's clock
        rule.waitForText("来了个新的")
        // Both comparisons together require oldest-to-newest order from top to bottom.
        assertTrue(top("早上好") < top("有人吗") && top("有人吗") < top("来了个新的"))
        rule.onNodeWithText("上一页").performClick()
        // The 上一页 button calls the back lambda passed in open.
        assertTrue(backed)
    }

    // Each test sends once, into an empty list: the send's scroll onto a filled list, resumed inside
    // a test frame, trips Compose's "measureAndLayout during measure" check under Robolectric.
    @Test fun sendsTextWithEmoji() {
        open()
        rule.onNode(hasSetTextAction()).performTextInput("你好")
        rule.onNodeWithContentDescription("表情").performClick()
        rule.onNodeWithText("😀").performClick()
        rule.onNodeWithText("发送").performClick()
        // The emoji picked from the 表情 panel is appended to the typed text, so one message holds
        // both.
        assertEquals(listOf("你好😀"), hallAsOther(1))
        rule.waitForText("说点什么…") // the field empties once the hall took the text
    }

    @Test fun sendsAStickerOthersGetAsSticker() {
        open()
        rule.onNodeWithContentDescription("表情").performClick()
        rule.onNodeWithText("千灵表情包").performClick()
        rule.waitForText("05_love")
        rule.onNodeWithContentDescription("05_love").performClick()
        // On the wire a sticker is a text token of the form [sticker:name].
        assertEquals(listOf("[sticker:05_love]"), hallAsOther(1))
        rule.waitForText("05_love") // now in the list, drawn as the sticker
        // No visible text contains the raw token, so the list draws the sticker rather than
        // printing its code.
        assertTrue(rule.onAllNodes(hasText("[sticker", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun picksAnImageAndShowsAVideoCardAndAFileLink() {
        open()
        rule.onNodeWithContentDescription("图片").performClick()
        // The path is relative to the test's working directory.
        pick(File("src/main/assets/stickers/01_happy.png"))
        // Only the [[img]]/uploads/ prefix is checked; the rest of the path is not fixed by this
        // test.
        assertTrue(hallAsOther(1)[0].startsWith("[[img]]/uploads/"))
        val clip = Api.upload(other, "clip.mp4", ByteArray(2048))
        val url = Api.upload(other, "notes.txt", "见附件".toByteArray())
        // Each upload returns a path; with a [[video]] or [[file]] prefix, the message shows as a
        // video card or a file link.
        Api.sayHall(other, "[[video]]$clip")
        Api.sayHall(other, "[[file]]$url")
        rule.mainClock.advanceTimeBy(4_000) // next poll
        rule.waitForText("点开看视频")
        rule.onNodeWithText("点开看视频").performClick()
        rule.waitForText("关闭")
        rule.onNodeWithText("关闭").performClick()
        // Real-time wait of up to 20 s for the 图片加载 placeholder to go, with no clock steps.
        val end = System.currentTimeMillis() + 20_000
        while (rule.onAllNodes(hasText("图片加载")).fetchSemanticsNodes().isNotEmpty()
            && System.currentTimeMillis() < end) Thread.sleep(50)
        // No text starting with [图片 or 图片加载 remains, so the picked image shows as an image.
        assertTrue(rule.screenTexts().none { it.startsWith("[图片") || it.startsWith("图片加载") })
        rule.onNodeWithText("📎 notes.txt").performClick()
        // Robolectric records the started activity instead of launching it; nextStartedActivity
        // returns that intent.
        val view = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to server.base + url, view.action to view.dataString)
    }

    @Test fun attachmentOverEightMegabytesIsRefusedBeforeUpload() {
        open()
        rule.onNodeWithContentDescription("视频").performClick()
        // 8 × 1024 × 1024 + 1 = 8,388,609 bytes, one byte over the limit.
        pick(video(8 * 1024 * 1024 + 1))
        rule.waitForText("文件太大了，8 MB 以内")
        // The hall stays empty, so nothing was posted after the refusal.
        assertEquals(emptyList<String>(), Api.hall(other))
    }

    @Test fun avatarOpensCardToBefriendLikeUnlikeAndReport() {
        Api.sayHall(other, "点我头像")
        open()
        rule.waitForText("点我头像")
        // The avatar is drawn as the text 青 from the sender's name.
        rule.onNodeWithText("青").performClick()
        rule.waitForText("@阿青 · UID")
        rule.onNodeWithText("加好友").performClick()
        rule.waitForText("好友申请发出去了")
        assertTrue(Api.requestFriend(other, "小鱼"))
        // Closes the card, then reopens it before liking.
        rule.onNodeWithText("关").performClick()
        rule.onNodeWithText("青").performClick()
        rule.waitForText("点赞")
        rule.onNodeWithText("点赞").performClick()
        // For this fresh account, like and then unlike move the count 0 → 1 → 0.
        rule.waitForText("获赞 1")
        rule.onNodeWithText("取消赞").performClick()
        rule.waitForText("获赞 0")
        rule.onNodeWithText("投诉").performClick()
        rule.onNodeWithText("写好了").assertIsNotEnabled() // a blank reason is refused
        // The reason field is matched inside the dialog, so the hall's own input box is not
        // chosen.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("刷屏")
        rule.onNodeWithText("写好了").performClick()
        // The dialog closes only once the stand-in took the report (it answers 400 to a blank reason).
        val end = System.currentTimeMillis() + 20_000
        // Polls for any dialog in real time while stepping the clock by the same 20 ms, for up to
        // 20 s; the assertion below fails if it is still open.
        while (rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20); rule.mainClock.advanceTimeBy(20)
        }
        rule.onNode(isDialog()).assertDoesNotExist()
    }
}
