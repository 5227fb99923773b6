/*
 * Drives MainActivity under Robolectric through its first screens, checking each outcome by texts
 * on screen, saved preferences or direct Api calls. start() brings up a StandIn server and then
 * launch(), which seeds the app's settings before the activity launches. Each test records the
 * server and scenario it made in fields, and tearDown closes them, the activity first.
 */
package com.dranovan.qianling

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, the guide, sign-up and sign-in, through MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    /**
     * The rule starts no activity itself; ActivityScenario does, and the rule only lends the
     * compose queries and the test clock that waitForText moves.
     */
    @get:Rule val rule = emptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private var server: StandIn? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() { scenario?.close(); server?.close() }

    /**
     * Every server carries the admin account admin/adminpw, which the wrong-then-right password
     * test signs in with and the invite test logs in as.
     */
    private fun start(vararg args: String): StandIn = StandIn("--admin", "admin:adminpw", *args).also {
        server = it; launch(it.base)
    }

    private fun launch(base: String) {
        addExternalStorage()
        // MODE_ERRORED leaves all-files access ungranted, so the app asks for it at start, as
        // startAsksForBothPermissionsAndReachesSignIn expects.
        shadowOf(ctx.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), ctx.packageName, AppOpsManager.MODE_ERRORED)
        // Saved before launch so the activity's first start already talks to this base.
        Prefs.saveApiBase(ctx, base)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String) = rule.waitForText(text)

    private fun type(field: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)

    private fun signUp(name: String, password: String, invite: String? = null) {
        waitFor("进 鱼 塘")
        rule.onNodeWithText("还没有账号？注册一个").performClick()
        type("账号", name); type("密码", password)
        // The invite field shows only once the app has learned that registration needs one, so it
        // is waited for before typing.
        if (invite != null) { waitFor("现在需要邀请码"); type("邀请码", invite) }
        rule.onNodeWithText("注册并进入").performClick()
    }

    private fun signIn(name: String, password: String) {
        waitFor("进 鱼 塘")
        type("账号", name); type("密码", password)
        rule.onNodeWithText("进 鱼 塘").performClick()
    }

    @Test fun startAsksForBothPermissionsAndReachesSignIn() {
        start()
        // Drains every activity started from the application; nextStartedActivity gives null once
        // none is left, which ends the sequence.
        val started = generateSequence { shadowOf(ctx as android.app.Application).nextStartedActivity }
            .map(Intent::getAction).toSet()
        assertEquals(setOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION), started)
        waitFor("进 鱼 塘")
    }

    @Test fun unreachableServerShowsTheGuideOnceThenSignIn() {
        // The port is closed again before use, so nothing listens there and each request fails to
        // connect.
        launch("http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        waitFor("先跳过，直接进")
        rule.onNodeWithText("先跳过，直接进").performClick()
        waitFor("进 鱼 塘")
    }

    @Test fun registerWhileOpenSignsIn() {
        start()
        signUp("小鱼", "pw1")
        waitFor("工作台")
        assertEquals(Prefs.token(ctx)?.isNotEmpty(), true)
    }

    @Test fun closedRegistrationNeedsAValidInviteOnce() {
        val s = start("--closed")
        signUp("阿青", "pw1", invite = "NOPE")
        waitFor("邀请码无效")
        val admin = Api.login("admin", "adminpw").token
        val code = Api.createInvite(admin, "给阿青").code
        // The third editable field, after 账号 and 密码, still holds NOPE, so its text is replaced
        // rather than appended to.
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement(code)
        rule.onNodeWithText("注册并进入").performClick()
        waitFor("工作台")
        Api.base = s.base
        // A second sign-up with the same code must be refused with 403.
        val again = runCatching { Api.register("阿白", "pw2", code) }.exceptionOrNull()
        assertEquals(403, (again as com.dranovan.qianling.data.ApiException).status)
    }

    @Test fun signInWithWrongThenRightPassword() {
        start()
        signIn("admin", "wrong")
        waitFor("账号或密码不对")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("adminpw")
        rule.onNodeWithText("进 鱼 塘").performClick()
        waitFor("工作台")
    }

    @Test fun unknownSavedTokenIsDroppedAndSignInShows() {
        // A token the server never issued, saved before launch; the app is expected to drop it and
        // show sign-in.
        Prefs.saveToken(ctx, "stale")
        start()
        waitFor("进 鱼 塘")
        assertNull(Prefs.token(ctx))
    }
}
