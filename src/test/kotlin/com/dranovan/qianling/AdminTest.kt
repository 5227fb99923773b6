/*
 * Drives the admin console against a StandIn server that has one admin and one ordinary user,
 * checking both the screens and what the Api reports afterwards. Each test calls start first: it
 * points Api.base at that server and signs in both accounts, so every later Api call and every
 * composed screen talks to the same data. The tests cover mutes and their lengths, who can reach
 * the console, deleting posts, the user-record view, closed registration with single-use invites,
 * and handing a downloaded test build to the package installer.
 */
package com.dranovan.qianling

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ApiException
import com.dranovan.qianling.data.LoginResult
import com.dranovan.qianling.ui.AdminScreen
import com.dranovan.qianling.ui.HomeScreen
import com.dranovan.qianling.ui.theme.QianlingTheme
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The admin console: users and mutes, posts, user records, registration and invites, test builds. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AdminTest {
    @get:Rule val rule = contentComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Null until start runs, so tearDown closes a server only when a test created one.
     */
    private var standIn: StandIn? = null
    /**
     * Set by start; the console is composed with this admin's token and user.
     */
    private lateinit var admin: LoginResult
    /**
     * The ordinary account registered by start, used to check refusals and to show that non-admins
     * see no console.
     */
    private lateinit var fish: LoginResult

    /** FileProvider keeps each authority's roots in a static cache, which outlives one test's files dir. */
    @Before @After fun clearFileProviderCache() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Closes the per-test server so the next test starts from a fresh one with no users.
     */
    @After fun tearDown() { standIn?.close() }

    /** Starts the stand-in with an admin and one user, 小青. */
    private fun start(vararg args: String) {
        // Extra arguments go after the admin account, and the server's base becomes Api.base
        // before any login, so the two calls below reach it.
        standIn = StandIn("--admin", "admin:adminpw", *args).also { Api.base = it.base }
        admin = Api.login("admin", "adminpw")
        fish = Api.register("小青", "secret1")
    }
    /**
     * The console composed on its own with a no-op back action; tests that need the entry from
     * HomeScreen compose that instead.
     */
    private fun console() = rule.setContent { QianlingTheme { AdminScreen(admin.token, admin.user, {}) } }
    /**
     * Clicks the i-th node showing exactly this text, for labels that appear more than once.
     */
    private fun click(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].performClick()
    private fun waitFor(text: String) = rule.waitForText(text)
    /**
     * Gives an empty string when the call succeeds and the ApiException message when it is
     * refused, so tests can assert on words inside the refusal.
     */
    private fun refused(call: () -> Unit): String = try { call(); "" } catch (e: ApiException) { e.message ?: "" }
    /**
     * Remaining mute time in milliseconds for the ordinary user, read from the admin user list;
     * negative once the mute has ended. first throws if the user is not listed.
     */
    private fun mutedFor() = Api.adminUsers(admin.token).first { it.username == "小青" }.mutedUntil - System.currentTimeMillis()

    @Test fun usersTabMutesForAnHourAndADayAndUnmutes() {
        start()
        // Goes in through HomeScreen rather than console() to prove the account tab leads an admin
        // into the console.
        rule.setContent { QianlingTheme { HomeScreen(admin.token, admin.user) {} } }
        click("账号"); click("后台"); waitFor("后台 · 用户"); waitFor("@小青")
        click("禁言 1 小时"); waitFor("已禁言 1 小时"); waitFor("禁言中")
        // A one-hour mute leaves at most 3,600,000 ms; the lower bound of 59 minutes allows for
        // time spent between the click and this read.
        assertTrue(mutedFor() in 59 * 60_000L..60 * 60_000L)
        // A muted user is refused in both the hall chat and new posts, and the refusal message
        // mentions the mute.
        assertTrue("禁言" in refused { Api.sayHall(fish.token, "在吗") })
        assertTrue("禁言" in refused { Api.createPost(fish.token, "标题", "正文") })
        click("禁言 1 天"); waitFor("已禁言 1 天")
        // Muting again replaces the hour with a day: 1440 minutes, with one minute of slack.
        assertTrue(mutedFor() in 1439 * 60_000L..1440 * 60_000L)
        click("解禁"); waitFor("已解禁")
        // Unmuting puts mutedUntil in the past, so the remainder is negative and posting works
        // again below.
        assertTrue(mutedFor() < 0)
        assertEquals("", refused { Api.createPost(fish.token, "标题", "正文") })
    }

    @Test fun onlyAnAdminSeesTheConsoleEntry() {
        start()
        rule.setContent { QianlingTheme { HomeScreen(fish.token, fish.user) {} } }
        click("账号"); waitFor("退出登录")
        // No node carries the console label at all for a non-admin.
        assertTrue(rule.onAllNodesWithText("后台").fetchSemanticsNodes().isEmpty())
        // The server also refuses with status 403. If the call succeeded, exceptionOrNull would be
        // null and the cast would throw, failing the test.
        assertEquals(403, (runCatching { Api.adminUsers(fish.token) }.exceptionOrNull() as ApiException).status)
    }

    @Test fun postsTabDeletesAPostAndTheCommunityNoLongerListsIt() {
        start()
        Api.createPost(fish.token, "今天钓到大鱼", "很大")
        console(); click("留言"); waitFor("今天钓到大鱼"); waitFor("by 小青")
        // After deletion the console's post list is empty, and the user's own view below agrees.
        click("删除帖子"); waitFor("已删除这篇帖子"); waitFor("还没有帖子")
        assertTrue(Api.posts(fish.token).isEmpty())
    }

    @Test fun databaseTabShowsTheUserRecords() {
        start()
        console(); click("数据库")
        // The record view shows each account, the password as registered, and the invite it used;
        // the admin used none.
        waitFor("账号：小青"); waitFor("密码：secret1"); waitFor("账号：admin"); waitFor("邀请码：无")
    }

    @Test fun closedRegistrationNeedsAnInviteThatWorksOnce() {
        start()
        console(); waitFor("现在谁都能注册，不用邀请码")
        // Closing registration is a server setting, so registrationOpen and a plain register call
        // both reflect it.
        click("关上"); waitFor("现在需要邀请码才能注册")
        assertFalse(Api.registrationOpen())
        assertTrue("邀请码" in refused { Api.register("阿蓝", "pw") })

        // The note field is found by its placeholder text; the note becomes the label in the
        // invite list.
        rule.onNode(hasSetTextAction() and hasText("备注（可选，比如朋友名字）")).performTextReplacement("阿蓝")
        click("生成一个邀请码"); waitFor("已生成并复制：")
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!
        // Generating an invite also copies it, so the code is read back from the clipboard.
        val code = clip.primaryClip!!.getItemAt(0).text.toString()
        waitFor("阿蓝 · 未用")
        // Empties the clipboard so the check below proves the copy button put the code there
        // again.
        clip.setPrimaryClip(android.content.ClipData.newPlainText("", ""))
        click("复制"); waitFor("复制好了")
        assertEquals(code, clip.primaryClip!!.getItemAt(0).text.toString())

        // The invite lets one registration through while registration is closed.
        assertEquals("阿蓝", Api.register("阿蓝", "pw", code).user.username)
        // A second use of the same code is refused, so each invite works once.
        assertTrue("邀请码" in refused { Api.register("阿紫", "pw", code) })
    }

    @Test fun testBuildDownloadsAndGoesToTheInstaller() {
        // 300,000 bytes of a repeating byte pattern; the list below shows 300,000 / 1024 = 292.97
        // as 292 KB, rounded down.
        val apk = File.createTempFile("beta", ".apk").apply { deleteOnExit(); writeBytes(ByteArray(300_000) { it.toByte() }) }
        // The build argument packs colon-separated fields, including the version, the file path
        // and the notes that the tab displays.
        start("--test-build", "7:1.2.0-beta:${apk.path}:修了登录")
        console(); click("测试包"); waitFor("v1.2.0-beta"); waitFor("修了登录"); waitFor("292 KB")
        click("安装")
        val end = System.currentTimeMillis() + 20_000
        // The installer is started only after the download finishes, so this polls for up to 20 s,
        // idling Compose between checks.
        while (shadowOf(rule.activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20); rule.waitForIdle()
        }
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The intent carries a content URI; reading it through the resolver must give back exactly
        // the bytes written above. The FileProvider cache is cleared around each test so the URI
        // resolves against this test's files.
        assertArrayEquals(apk.readBytes(), ctx.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }
}
