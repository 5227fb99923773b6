/*
 * Tests the game hall against a StandIn that serves game packs from a temporary directory. hall
 * copies the sample packs there (or leaves it missing to force a failed fetch), starts the server
 * and composes GameHallScreen. Tapping a game downloads, verifies and installs it under
 * filesDir/games, then starts GameActivity. startedGame waits for that intent and checks it. Other
 * tests build GameActivity directly to check how plays are counted in the "game_stats"
 * preferences.
 */
package com.dranovan.qianling

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.GameHallScreen
import com.dranovan.qianling.ui.theme.QianlingTheme
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The game hall: manifest list, download and install, the game player and its play stats. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class GameHallTest {
    @get:Rule val rule = contentComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A fresh temporary name deleted at once, so copyRecursively can create a directory at this
     * path.
     */
    private val packs = File.createTempFile("packs", "").apply { delete() }
    private var standIn: StandIn? = null
    /**
     * Going back sets this to false and removes the hall; setting it to true again composes it
     * anew and fetches the list again.
     */
    private var open by mutableStateOf(true)

    @After fun tearDown() { standIn?.close(); packs.deleteRecursively() }

    /** The stand-in with a copy of the packs in stubs/games (none when [copy] is false), and the hall composed. */
    private fun hall(copy: Boolean = true) {
        // Tests may edit the copied packs after listing without touching stubs/games.
        if (copy) File("stubs/games").copyRecursively(packs)
        standIn = StandIn("--games", packs.path).also { Api.base = it.base }
        val token = Api.register("小青", "secret1").token
        // Only shown while open is true.
        rule.setContent { QianlingTheme { if (open) GameHallScreen(token, onBack = { open = false }) } }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun waitFor(text: String) = rule.waitForText(text, clockMs = 50)
    private fun startedGame(): Intent {
        // The activity starts after a background download, so this polls for up to 20 s.
        rule.waitUntil(20_000) { Thread.sleep(20); shadowOf(rule.activity).peekNextStartedActivity() != null }
        // Takes the intent off the queue, so the next call waits for a new start, and asserts that
        // it targets GameActivity.
        return shadowOf(rule.activity).nextStartedActivity.also { assertEquals(GameActivity::class.java.name, it.component?.className) }
    }
    /**
     * SHA-256 of the file as lowercase hex.
     */
    private fun sha(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
    /**
     * The game view is the first child of the activity's content view, cast to WebView.
     */
    private fun web(a: GameActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * Stores, per game name, total milliseconds under total_ and the number of plays under count_.
     */
    private val stats get() = ctx.getSharedPreferences("game_stats", Context.MODE_PRIVATE)

    @Test fun hallListsPacksAndRetriesAfterAFailedFetch() {
        // The pack directory does not exist yet, so the first fetch fails and the list stays
        // empty.
        hall(copy = false)
        waitFor("游戏列表加载失败（点此重试）")
        waitFor("列表是空的")
        File("stubs/games").copyRecursively(packs)
        // Tapping the warning fetches again; with the packs now in place, it succeeds and the
        // warning goes away.
        click("⚠ 游戏列表加载失败（点此重试）")
        waitFor("小蛇")
        assertTrue(rule.onAllNodes(hasText("游戏列表加载失败", substring = true)).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("斗糖").assertExists(); rule.onNodeWithText("三人抢糖，先出完手牌的赢").assertExists()
        // Neither pack is installed yet, so both show a download label.
        assertEquals(2, rule.onAllNodes(hasText("下载")).fetchSemanticsNodes().size)
        rule.onNodeWithText("439 B").assertExists()
    }

    @Test fun firstTapDownloadsChecksInstallsAndOpens() {
        hall()
        waitFor("小蛇"); click("小蛇"); click("人机")
        val i = startedGame()
        val dir = File(ctx.filesDir, "games/snake")
        // The game starts from the installed index.html through a file URL.
        assertEquals("file://${dir.absolutePath}/index.html", i.getStringExtra("url"))
        assertEquals("小蛇", i.getStringExtra("name"))
        // the sub-folder file arrived whole
        assertEquals(sha(File(packs, "snake/1.0/img/snake.svg")), sha(File(dir, "img/snake.svg")))
        // installed.json records which version is on the device.
        assertEquals("1.0", JSONObject(File(dir, "installed.json").readText()).getString("version"))
        waitFor("已装好")
        click("小蛇"); click("联机")
        // Online mode opens the same page with a mode query parameter.
        assertEquals("file://${dir.absolutePath}/index.html?mode=online", startedGame().getStringExtra("url"))
    }

    @Test fun aPackWhoseChecksumIsWrongIsRefused() {
        hall()
        waitFor("斗糖")
        // changed after the stand-in listed it: same size, other bytes
        File(packs, "doutang/1.0/index.html").apply { writeText(readText().replace("1.0", "9.9")) }
        click("斗糖"); click("人机")
        waitFor("校验失败，重新下过")
        click("关闭")
        // Nothing was started, nothing was recorded as installed, and both packs still offer a
        // download.
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        assertFalse(File(ctx.filesDir, "games/doutang/installed.json").exists())
        assertEquals(2, rule.onAllNodes(hasText("下载")).fetchSemanticsNodes().size)
    }

    @Test fun playAndLeaveShowsStatsOnTheDataTab() {
        // 7,500,000 ms is 125 minutes; after one more short play the tab shows 2 plays and 2 hours
        // 5 minutes in total.
        stats.edit().putLong("total_斗糖", 7_500_000L).putInt("count_斗糖", 1).commit()   // an earlier 125-minute play
        hall()
        waitFor("斗糖"); click("斗糖"); click("人机")
        val game = Robolectric.buildActivity(GameActivity::class.java, startedGame()).setup()
        val w = shadowOf(web(game.get()))
        assertTrue(w.lastLoadedUrl.endsWith("/games/doutang/index.html"))
        // The WebViewClient's page-finished hook injects script that calls the AndroidClose
        // bridge.
        w.webViewClient.onPageFinished(web(game.get()), w.lastLoadedUrl)
        assertTrue(w.lastEvaluatedJavascript.contains("AndroidClose.close()"))
        (w.getJavascriptInterface("AndroidClose") as GameActivity.CloseBridge).close()
        // Runs what the bridge posted to the main looper, which finishes the activity.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(game.get().isFinishing)
        // Ending the lifecycle is what records the play in the stats.
        game.pause().stop().destroy()
        click("数据")
        waitFor("2 场")
        rule.onNodeWithText("累计 2 小时 5 分钟").assertExists()
        // The last-played date is shown as today's month and day.
        rule.onNodeWithText("最近 " + SimpleDateFormat("MM-dd", Locale.CHINA).format(Date()), substring = true).assertExists()
    }

    @Test fun aNewerPackIsInstalledOverTheOld() {
        hall()
        waitFor("小蛇"); click("小蛇"); click("人机"); startedGame()
        // Adds version 1.1 as a copy of 1.0 with a changed title, so a newer version is on offer.
        File(packs, "snake/1.0").copyRecursively(File(packs, "snake/1.1"))
        File(packs, "snake/1.1/index.html").apply { writeText(readText().replace("小蛇 1.0", "小蛇 1.1")) }
        // Going back and reopening composes the hall anew, so it fetches the updated list.
        click("‹ 返回"); rule.runOnIdle { open = true }
        waitFor("小蛇")
        // The installed 1.0 no longer counts as installed once 1.1 is listed.
        assertTrue(rule.onAllNodes(hasText("已装好")).fetchSemanticsNodes().isEmpty())
        click("小蛇"); click("人机"); startedGame()
        val dir = File(ctx.filesDir, "games/snake")
        assertTrue(File(dir, "index.html").readText().contains("小蛇 1.1"))
        assertEquals("1.1", JSONObject(File(dir, "installed.json").readText()).getString("version"))
        waitFor("已装好")
    }

    /**
     * Runs GameActivity directly with the given URL through its whole lifecycle; also runs while
     * it is resumed.
     */
    private fun play(url: String, also: (ActivityController<GameActivity>) -> Unit = {}) {
        val i = Intent(ctx, GameActivity::class.java).putExtra("url", url).putExtra("name", "斗糖")
        Robolectric.buildActivity(GameActivity::class.java, i).setup().also(also).pause().stop().destroy()
    }

    @Test fun aBlankUrlRecordsNoPlay() {
        // A URL of only a space records nothing in the stats.
        play(" ")
        assertTrue(stats.all.isEmpty())
    }

    @Test fun aRotationIsNotAnotherPlay() {
        play("file:///x/index.html") { c ->
            val before = c.get()
            // assertSame shows the activity handles the rotation itself instead of being
            // recreated, so the lifecycle ends only once.
            c.configurationChange(Configuration(ctx.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
            assertSame(before, c.get())
        }
        // One launch with a rotation counts as one play.
        assertEquals(1, stats.getInt("count_斗糖", 0))
    }
}
