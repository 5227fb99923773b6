/*
 * Robolectric UI tests of the account screens, each run against its own StandIn. signUp starts
 * one, points Api.base at it, registers a user and saves the token in Prefs. Each test then
 * composes a screen, drives it by visible text through the small helpers, and checks results both
 * on screen and through Api. Every server or process started adds a close action to closers, and
 * tearDown runs them all after each test.
 */
package com.dranovan.qianling

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.LoginResult
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.HomeScreen
import com.dranovan.qianling.ui.ProfileScreen
import com.dranovan.qianling.ui.ServerScreen
import com.dranovan.qianling.ui.SettingsScreen
import com.dranovan.qianling.ui.theme.QianlingTheme
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account area: profile, security, server page, about and update, composed after signing in through Api. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AccountTest {
    @get:Rule val rule = contentComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Cleanup actions are run by tearDown in the order they were added.
     */
    private val closers = mutableListOf<() -> Unit>()

    @After fun tearDown() = closers.forEach { it() }

    private fun signUp(vararg args: String): LoginResult {
        val s = StandIn(*args).also { closers += it::close }
        Api.base = s.base
        // Every signed-up account uses the same password, so the tests enter secret1 wherever the
        // current or old password is asked for.
        return Api.register("小青", "secret1").also { Prefs.saveToken(ctx, it.token) }
    }

    /**
     * Finds the node that accepts text input and whose text matches the given string, so it works
     * only while that text is shown in the field.
     */
    private fun type(field: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun waitFor(text: String) = rule.waitForText(text)
    /**
     * Waits up to 20 seconds until no node shows the text. It is used where success closes a form
     * instead of showing a message.
     */
    private fun waitGone(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test fun profileSavesFieldsAddressAndAvatar() {
        val me = signUp()
        rule.setContent { QianlingTheme { ProfileScreen(me.token, me.user, {}, {}) } }
        type("昵称", "青青"); type("个人签名", "今天也在游"); type("邮箱", "qq@fish.cn")
        // Province then city are picked, and the server stores the two names joined by ' · '.
        click("选省市区"); click("浙江"); click("杭州")
        click("保存"); waitFor("存好了")
        val saved = Api.me(me.token).first
        assertEquals(listOf("青青", "今天也在游", "浙江 · 杭州", "qq@fish.cn"),
            listOf(saved.nickname, saved.signature, saved.address, saved.email))

        val png = File.createTempFile("avatar", ".png").apply { deleteOnExit() }
        // A 64×48 PNG goes through the picker, but the saved avatar must be a JPEG data URL, so
        // the image is re-encoded on the way.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png)
        click("点头像可放大，或换图")
        rule.answerPicker(png)
        waitFor("头像换好了")
        assertTrue(Api.me(me.token).first.avatar.startsWith("data:image/jpeg;base64,"))
    }

    @Test fun passwordNeedsTheOldOne() {
        val me = signUp()
        rule.setContent { QianlingTheme { SettingsScreen(me.token, me.user) {} } }
        click("密码")
        type("原密码", "wrong1"); type("新密码（至少 6 位）", "newpass1"); type("再次输入新密码", "newpass1")
        click("改密码"); waitFor("原密码不对")
        type("原密码", "secret1"); click("改密码"); waitFor("密码改好了")
        // Logging in with the new password must not throw; that is the whole check.
        Api.login("小青", "newpass1")
    }

    @Test fun bindAndUnbindWithCurrentPassword() {
        val me = signUp()
        rule.setContent { QianlingTheme { HomeScreen(me.token, me.user) {} } }
        // Leaving and entering settings again shows that the bindings are still displayed
        // afterwards.
        val reopen = { click("← 返回"); click("设置") }
        click("账号"); click("设置"); click("手机号")
        type("手机号（限中国大陆 +86）或留空解绑", "13800000000"); type("当前密码", "bad")
        click("保存手机号"); waitFor("当前密码不对")
        type("当前密码", "secret1"); click("保存手机号"); waitGone("保存手机号")
        assertEquals("13800000000", Api.me(me.token).first.phone)
        click("邮箱"); type("name@example.com 或留空解绑", "qq@fish.cn"); type("当前密码", "secret1")
        click("保存邮箱"); waitGone("保存邮箱")
        reopen(); waitFor("13800000000"); waitFor("qq@fish.cn")
        // An empty number saved with the password unbinds it. The server then reports an empty
        // phone and the page shows 未绑定.
        click("手机号"); type("手机号（限中国大陆 +86）或留空解绑", ""); type("当前密码", "secret1")
        click("保存手机号"); waitGone("13800000000")
        assertEquals("", Api.me(me.token).first.phone)
        reopen(); waitFor("qq@fish.cn"); waitFor("未绑定")
    }

    @Test fun serverPageTestsSavesAndResetsBothServers() {
        val s = StandIn().also { closers += it::close }
        // Binding port 0 and closing the socket gives a free port number, which the script is then
        // told to listen on.
        val port = ServerSocket(0).use { it.localPort }
        val model = ProcessBuilder("python3", "stubs/model.py", "--port", "$port", "--key", "sk-good").redirectErrorStream(true).start()
        closers += { model.destroy(); model.waitFor() }
        // Reading one line blocks until the script prints, so the screen is composed only after it
        // has started.
        model.inputStream.bufferedReader().readLine()
        rule.setContent { QianlingTheme { ServerScreen {} } }
        // The base is typed with a trailing slash; the message, Prefs and Api.base all show it
        // without one.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(s.base + "/")
        click("测试连接"); waitFor("连得上：${s.base}")
        click("保存")
        assertEquals(s.base, Prefs.apiBase(ctx)); assertEquals(s.base, Api.base)
        click("恢复默认")
        assertEquals("https://app-server.example", Prefs.apiBase(ctx))

        click("DeepSeek"); waitFor("地址：https://api.deepseek.com/v1")
        click("deepseek-v4-flash")
        click("自定义")
        type("模型地址（如 https://api.deepseek.com/v1）", "http://127.0.0.1:$port/v1")
        type("密钥（sk-…）", "sk-bad")
        click("测试模型（发一句小请求）"); waitFor("密钥不对")
        // The key field is reached as the third text-input node on the page.
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("sk-good")
        click("测试模型（发一句小请求）"); waitFor("模型服务连得上")
        click("保存模型设置")
        assertEquals(listOf("http://127.0.0.1:$port/v1", "sk-good", "deepseek-v4-flash"),
            listOf(Prefs.modelBase(ctx), Prefs.modelKey(ctx), Prefs.modelName(ctx)))
    }

    @Test fun updateDownloadsAndHandsTheFileToTheInstaller() {
        val apk = File.createTempFile("release", ".apk").apply { deleteOnExit(); writeBytes(ByteArray(200_000) { it.toByte() }) }
        // The --latest value names version 1.1, which the page offers over the current 1.0. The
        // same form with 1.0 in sameVersionIsUpToDate gives no update.
        val me = signUp("--latest", "2:1.1:${apk.path}")
        rule.setContent { QianlingTheme { SettingsScreen(me.token, me.user) {} } }
        waitFor("当前版本 1.0"); waitFor("服务器页收成两块")
        click("检查更新"); waitFor("发现新版本 v1.1")
        click("下载并安装 v1.1"); waitFor("下载好了")
        // The handoff to the installer is checked as the next started activity. It must be a view
        // intent with the APK MIME type and a fileprovider URI whose bytes equal the served file.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.dranovan.qianling.fileprovider", intent.data!!.authority)
        assertArrayEquals(apk.readBytes(), ctx.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test fun sameVersionIsUpToDate() {
        val apk = File.createTempFile("release", ".apk").apply { deleteOnExit(); writeBytes(ByteArray(10)) }
        val me = signUp("--latest", "1:1.0:${apk.path}")
        rule.setContent { QianlingTheme { SettingsScreen(me.token, me.user) {} } }
        click("检查更新"); waitFor("已经是最新版本")
    }
}
