/*
 * Launches MainActivity through ActivityScenario against a StandIn server started with an admin
 * account and an announcement. It then drives sign-in, tab switches, the explore page, home-city
 * weather and feedback by their visible text. launch runs first in each test. It saves the server
 * base and, unless name is null, a login token in Prefs, so the app starts signed in. It also
 * waits for the explore page's first loads before any tap. tearDown closes the scenario before the
 * server.
 */
package com.dranovan.qianling

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.Prefs
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home screen, its tabs, the explore page and feedback, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Attaches to whatever activity the scenario launches; these tests set no content themselves.
     */
    @get:Rule val rule = emptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = StandIn("--admin", "admin:adminpw", "--announce", "今晚八点换水")
    /**
     * Reassigned when a test restarts the app, so tearDown closes the latest activity; it stays
     * null if nothing launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() { scenario?.close(); server.close() }

    /** Starts the app signed in as [name] (its saved token), or at sign-in with none. */
    private fun launch(name: String? = "admin", password: String = "adminpw") {
        addExternalStorage()
        Prefs.saveApiBase(ctx, server.base)
        Api.base = server.base
        // With a null name no token is saved, and the app opens at sign-in.
        if (name != null) Prefs.saveToken(ctx, Api.login(name, password).token)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The explore page's first loads land before the test taps (the test rule resumes them on IO threads).
        if (name != null) { rule.waitForText("今晚八点换水"); rule.waitForText("清静") }
    }

    /**
     * Taps the first node that shows the text and is clickable. Any failure of performScrollTo,
     * such as on a node outside a scrolling container, is ignored and the click still happens.
     */
    private fun click(text: String) =
        rule.onAllNodes(hasText(text) and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()

    @Test fun signInShowsTabsThatSwitchAndLogoutForgetsTheToken() {
        launch(null)
        rule.waitForText("进 鱼 塘")
        rule.onNode(hasSetTextAction() and hasText("账号")).performTextInput("admin")
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("adminpw")
        rule.onNodeWithText("进 鱼 塘").performClick()
        rule.waitForText("天气")
        click("账号")
        rule.waitForText("UID 10001")
        click("探索")
        rule.waitForText("天气")
        click("账号")
        click("退出登录")
        rule.waitForText("进 鱼 塘")
        // Logging out removes the saved token from Prefs.
        assertNull(Prefs.token(ctx))
    }

    @Test fun exploreShowsStatsAndAnnouncementFromTheServer() {
        Api.base = server.base
        // A second account reports presence before launch, so the explore page's count includes
        // it.
        val other = Api.register("小青", "pw", "").token
        Api.presence(other)
        launch()
        rule.waitForText("2 人")      // this device's ping and 小青's; 清静 is the server's count as a crowd label
    }

    @Test fun pickedHomeCityShowsItsWeatherAndSurvivesARestart() {
        launch()
        click("点这里选城市")
        click("浙江")
        click("杭州")
        rule.waitForText("浙江 · 杭州")
        rule.waitForText("多云")
        // A fresh launch after closing must show the same city and weather without picking again.
        scenario!!.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("浙江 · 杭州")
        rule.waitForText("多云")
    }

    @Test fun feedbackRefusesBlankThenShowsInMessagesUntilAllRead() {
        launch()
        click("反馈")
        click("提交反馈")
        // Submitting with an empty field shows this message before any text is typed.
        rule.waitForText("写点什么再提交呀")
        rule.onNode(hasSetTextAction()).performTextInput("想要夜间模式")
        click("提交反馈")
        rule.waitForText("收到了，谢谢呀")
        click("‹ 返回")
        click("账号")
        rule.waitForText("想要夜间模式")
        rule.waitForText("1 条未读")
        click("全部已读")
        rule.waitForText("0 条未读")
    }
}
