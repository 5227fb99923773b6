/*
 * Exercises the community screen (post list, detail, replies, likes, composing a post with
 * attachments, and search) against a fresh StandIn per test. The property initializers start the
 * server, point Api at it, register the viewer account and sign in the admin. The admin seeds
 * posts through Api, and the viewer's screen must then show them. Checks read the screen's texts
 * and then confirm the server's copy through Api.
 */
package com.dranovan.qianling

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.CommunityScreen
import com.dranovan.qianling.ui.theme.QianlingTheme
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The community page (list, detail, replies, like, new post, search), composed after signing in through Api. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    @get:Rule val rule = contentComposeRule()
    /**
     * JUnit builds a new instance for every test, so each test gets its own server and accounts.
     */
    private val server = StandIn("--admin", "admin:adminpw")
    /**
     * Api.base has to be set before register, and this initializer runs before the next one, so
     * the admin login below reaches the same server.
     */
    private val token: String = run { Api.base = server.base; Api.register("小青", "pw").token }
    /**
     * The admin account writes the seeded posts, so the viewer sees posts by someone else.
     */
    private val other: String = Api.login("admin", "adminpw").token

    @After fun tearDown() = server.close()

    /**
     * An 8×6 black RGB image encoded as PNG with ImageIO, small enough to upload and decode
     * quickly.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private fun open() = rule.setContent { QianlingTheme { CommunityScreen(token) {} } }
    private fun wait(text: String) = rule.waitForText(text)
    /**
     * Waits for the text, tries to scroll it into view (the failure is ignored when the node is
     * not in a scrollable container), then clicks it.
     */
    private fun click(text: String) = wait(text).let { rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick() }
    /**
     * Finds an editable field by its placeholder once that text is on screen.
     */
    private fun field(label: String) = wait(label).let { rule.onNode(hasSetTextAction() and hasText(label)) }

    private fun pick(file: File) = rule.answerPicker(file)

    /** Clicks the post's image (the clickable without text) until its bitmap has loaded and the zoom dialog shows. */
    private fun openImage() {
        // Matches nodes with no Text property, which on the detail page singles out the image.
        val noText = SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        val end = System.currentTimeMillis() + 10_000
        // A click before the bitmap has loaded does not open the dialog, so this keeps clicking
        // every 100 ms until one shows or 10 s have passed.
        while (rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "the image did not open" }
            rule.onAllNodes(hasClickAction() and noText)[0].performClick()
            Thread.sleep(100)
        }
    }

    @Test fun listShowsPostsAndDetailShowsBodyImagesAndReplies() {
        val img = Api.upload(other, "fish.png", png())
        Api.createPost(other, "旧帖", "早一些")
        Api.createPost(other, "水塘日记", "今天水很清", listOf(img))
        // Post 2 is the second post created here, so the reply goes to the one with the image.
        Api.replyPost(other, 2, "沙发")
        open()
        wait("水塘日记")
        // The newer post is listed above the older one.
        assertTrue(rule.screenTexts().indexOf("水塘日记") < rule.screenTexts().indexOf("旧帖"))
        click("水塘日记")
        wait("今天水很清")
        // The detail shows the author, the reply count and the reply itself.
        wait("by admin"); wait("回复 1"); wait("沙发")
        openImage()
    }

    @Test fun replyShowsAfterReloadAndBlankReplyIsNotSent() {
        Api.createPost(other, "问个事", "鱼吃什么")
        open()
        wait("问个事"); click("问个事")
        wait("回复 0")
        // Only spaces: the send must not reach the server.
        field("回一句…").performTextInput("   ")
        click("回 复")
        // Gives any send a moment to land before the server's reply list is checked.
        rule.waitForIdle(); Thread.sleep(300)
        assertEquals(0, Api.postDetail(token, 1).second.size)
        // onNode needs exactly one match, so this relies on the detail page having a single
        // editable field.
        rule.onNode(hasSetTextAction()).performTextReplacement("吃面包屑")
        click("回 复")
        wait("回复 1"); wait("吃面包屑")
        // Read back through the other account, the server holds just the one non-blank reply.
        assertEquals(listOf("吃面包屑"), Api.postDetail(other, 1).second.map { it.body })
    }

    @Test fun likeThenUnlikeFollowsTheServer() {
        Api.createPost(other, "点赞帖", "")
        open()
        wait("点赞帖"); click("点赞帖")
        // The label switches between the two heart forms, and each toggle shows a short
        // confirmation.
        wait("♡ 喜欢"); click("♡ 喜欢")
        wait("♥ 已喜欢"); wait("已喜欢")
        click("♥ 已喜欢")
        wait("♡ 喜欢"); wait("已取消")
        // The server kept the toggles: one more like from this user answers liked again.
        assertTrue(Api.likePost(token, 1))
    }

    /**
     * "更早的帖" becomes post 1, so the post composed here is post 2.
     */
    @Test fun newPostWithImageFileAndLinkGoesToTheTopAndItsAttachmentsOpen() {
        Api.createPost(other, "更早的帖", "")
        val dir = File(System.getProperty("java.io.tmpdir"), "community-${System.nanoTime()}").apply { mkdirs() }
        val image = File(dir, "pond.png").apply { writeBytes(png()) }
        val doc = File(dir, "notes.txt").apply { writeText("水温 18 度") }
        open()
        wait("+ 发帖"); click("+ 发帖")
        // Publishing with nothing written is refused on the screen.
        click("发 布"); wait("写点什么再发")
        click("🔗 链接"); field("https://…").performTextInput("pond.example")
        click("添加"); wait("链接要以 http:// 或 https:// 开头")
        rule.onNode(hasSetTextAction() and hasText("pond.example")).performTextReplacement("https://pond.example/a")
        click("添加"); wait("🔗 https://pond.example/a")
        field("标题").performTextInput("新家")
        field("想说点什么…").performTextInput("搬进来了")
        // answerPicker hands the file to the system picker the button opens; the chip then shows
        // its name.
        click("🖼 图片"); pick(image); wait("🖼 pond.png")
        click("📎 文件"); pick(doc); wait("📎 notes.txt")
        click("发 布")
        wait("更早的帖"); wait("新家")
        assertTrue(rule.screenTexts().indexOf("新家") < rule.screenTexts().indexOf("更早的帖"))
        click("新家")
        wait("附件 1 个")
        val post = Api.postDetail(token, 2).first
        // The link is not stored separately: it is appended to the body after a blank line.
        assertEquals("搬进来了\n\n🔗 https://pond.example/a", post.body)
        // The file's stored path is relative to the server base, and fetching it gives back the
        // text written above.
        assertEquals("水温 18 度", java.net.URL(server.base + post.files.single()).readText())
        click("🔗 https://pond.example/a")
        // Tapping the link starts an activity whose data is the link's URI.
        assertEquals(Uri.parse("https://pond.example/a"), shadowOf(rule.activity).nextStartedActivity.data)
        // The image attachment also opens in the zoom dialog.
        openImage()
    }

    @Test fun searchFindsPostsByWords() {
        Api.createPost(other, "晒鱼", "金鱼 长胖了")
        Api.createPost(other, "问路", "去哪买水草")
        open()
        wait("问路")
        field("搜鱼 / 帖子").performTextInput("金鱼")
        click("搜索")
        // "金鱼" occurs only in the body of the first post, so search finds one post and no fish.
        wait("搜到鱼 0 条、帖子 1 篇")
        assertTrue("问路" !in rule.screenTexts())
        assertTrue("晒鱼" in rule.screenTexts())
    }
}
