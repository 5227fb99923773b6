package com.dranovan.qianling

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.music.MusicService
import com.dranovan.qianling.music.MusicStore
import com.dranovan.qianling.music.formatDuration
import com.dranovan.qianling.music.parseLrc
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs stubs/music.py (the music service stand-in) on a free port. */
class MusicStandIn : AutoCloseable {
    val base = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    private val proc = ProcessBuilder("python3", "stubs/music.py", "--port", base.substringAfterLast(':'))
        .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
    init { check(proc.inputStream.bufferedReader().readLine()?.contains("listening") == true) { "music stand-in did not start" } }
    /** STOP holds the stand-in (requests wait in its socket), CONT lets it go on. */
    fun signal(sig: String) { ProcessBuilder("kill", "-$sig", "${proc.pid()}").start().waitFor() }
    override fun close() { signal("CONT"); proc.destroy(); proc.waitFor() }
}

/** Music tab: search and play, sign-in, playlists, transport through the media session, lyrics, restarts. */
@RunWith(RobolectricTestRunner::class)
class MusicTest {
    @get:Rule val rule = emptyComposeRuleIoOffMain()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = StandIn("--admin", "admin:adminpw")
    private val music = MusicStandIn()
    private var scenario: ActivityScenario<MainActivity>? = null
    private var session: MediaController? = null

    // Nothing plays on into the next test: the session's second controller, the app's (with the home screen) and the service go.
    @After fun tearDown() {
        session?.release(); scenario?.close(); (ctx as MusicHostApp).stopMusic(); music.close(); server.close()
    }

    private fun launch(cookie: String? = null) {
        addExternalStorage()
        Prefs.saveApiBase(ctx, server.base); Api.base = server.base
        Prefs.saveToken(ctx, Api.login("admin", "adminpw").token)
        MusicStore(ctx).apply { apiBase = music.base; this.cookie = cookie }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("音乐"); click("音乐"); rule.waitForText("我的歌单")
    }

    private fun exists(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /** Clicks what shows [text], else the icon described so. */
    private fun click(text: String) =
        rule.onAllNodes((if (exists(hasText(text) and hasClickAction())) hasText(text) else hasContentDescription(text)) and hasClickAction())[0]
            .apply { runCatching { performScrollTo() } }.performClick()

    private fun search(word: String) {
        rule.onNode(hasSetTextAction() and hasText("搜歌曲/艺人/专辑")).performTextInput(word)
        rule.onAllNodes(hasContentDescription("搜索") and hasClickAction())[0].performClick()   // the icon, not the page switch
    }

    /** Lets the device clock run on (Robolectric's stands still) until [done], so the player moves on. */
    private fun playUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) { check(System.currentTimeMillis() < end) { "not reached: ${rule.screenTexts()}" }; repeat(5) { tick() } }
    }
    private fun tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); rule.mainClock.advanceTimeBy(10); Thread.sleep(2) }
    private val playing = hasContentDescription("暂停")

    /** A second controller on the session, as the notification or a headset has. */
    private fun sessionController(): MediaController {
        val f = MediaController.Builder(ctx, SessionToken(ctx, ComponentName(ctx, MusicService::class.java))).buildAsync()
        playUntil { f.isDone }
        return f.get().also { session = it }
    }

    /** Plays the search hit [title]; the player may have moved on in its queue since (Robolectric's audio track takes
     *  the sound as fast as it comes). */
    private fun searchAndPlay(word: String, title: String): MediaController {
        search(word); rule.waitForText(title); click(title)
        playUntil { exists(playing) }
        return sessionController()
    }

    /** Pauses through the bar's button, again if the player had just ended a song and started the next. */
    private fun pause(s: MediaController) = playUntil {
        if (s.playWhenReady && exists(playing)) { click("暂停"); repeat(20) { tick() } }
        !s.playWhenReady && exists(hasContentDescription("播放"))
    }

    /** Seeks through the bar's slider to [fraction] of the song. */
    private fun seek(fraction: Float) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(fraction) }

    @Test fun searchAndPlayShowsTitleArtistCoverTimeAndProgress() {
        launch()
        val s = searchAndPlay("晚风", "鱼塘晚风")                                        // one hit: the queue is this song
        rule.waitForText("青鳞")                                                      // the bar's artist line
        assertEquals("${music.base}/cover/101.png", s.mediaMetadata.artworkUri.toString())   // the bar's cover
        val time = SemanticsMatcher("a time past 0:00") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("0:(0[1-9]|1.|2[0-3])")) } }
        val progress = SemanticsMatcher("progress") { (it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current ?: 0f) > 0f }
        playUntil { rule.onAllNodes(hasText("0:24")).fetchSemanticsNodes().size == 2 && exists(time) && exists(progress) }  // row's and bar's duration
    }

    @Test fun pastedCookieSignsInAWrongOneIsRefusedAndSignOutClearsThePlaylists() {
        launch()
        click("登录")
        rule.onNode(hasSetTextAction() and hasText("MUSIC_U=...; __csrf=...; ...")).performTextInput("MUSIC_U=nope")
        click("登录")
        rule.waitForText("登录失败：Cookie 无效或已过期")
        rule.onNode(hasSetTextAction() and hasText("MUSIC_U=nope")).performTextReplacement("__csrf=x; MUSIC_U=ay-19c2")
        click("登录")
        click("我的歌单")
        rule.waitForText("阿沅的收藏")
        click("阿")                                                                  // the account button's initial
        click("退出登录")
        rule.waitForText("(右上头像登录)")
        assertTrue(!exists(hasText("阿沅的收藏")) && exists(hasContentDescription("登录")))
        assertEquals(null, MusicStore(ctx).cookie)
    }

    @Test fun webLoginPageHandsItsCookieToTheApp() {
        launch()
        click("登录"); click("网页登录（推荐）"); rule.waitForText("取消网页登录")
        var web: WebView? = null
        fun find(v: View) { if (v is WebView) web = v else if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) } }
        scenario!!.onActivity { find(it.window.decorView) }
        val (w, page) = web!! to "${music.base}/login"
        assertEquals(page, shadowOf(w).lastLoadedUrl)
        // Robolectric's WebView runs no page: the test posts the page's form, puts the cookie it sets in the WebView's store, fires the page load.
        val form = (URL(page).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; outputStream.use { it.write("login=qingyu&password=fishpw".toByteArray()) }
        }
        CookieManager.getInstance().setCookie(page, form.getHeaderField("Set-Cookie"))
        shadowOf(w).webViewClient.onPageFinished(w, page)
        click("我的歌单")
        rule.waitForText("通勤路上")
        assertTrue(exists(hasText("青") and hasClickAction()))
        assertEquals("MUSIC_U=qy-7f3a", MusicStore(ctx).cookie)
    }

    @Test fun playlistQueueMovesWithNextAndPreviousAlsoFromTheSession() {
        launch("MUSIC_U=qy-7f3a")
        click("我的歌单"); rule.waitForText("3 首")
        click("通勤路上"); rule.waitForText("深海来信")
        click("小河淌水")
        playUntil { exists(playing) }
        val s = sessionController()
        pause(s)
        click("列表"); rule.waitForText("单曲")      // 单曲: a song that ends plays again; the queue moves only when told
        val queue = listOf("101", "103", "105")
        val at = queue.indexOf(s.currentMediaItem?.mediaId).also { assertTrue(it >= 0) }
        val next = queue[(at + 1) % 3]
        click("下一首")
        playUntil { s.currentMediaItem?.mediaId == next }
        s.seekToPrevious()
        playUntil { s.currentMediaItem?.mediaId == queue[at] }
        s.seekToNext()
        playUntil { s.currentMediaItem?.mediaId == next }
        // a late address for the song asked for first does not replace the one asked for after it
        MusicStandIn().use { slow ->
            slow.signal("STOP")
            MusicStore(ctx).apiBase = slow.base                  // the next song's address comes from a stand-in held still
            click("下一首")
            repeat(10) { tick(); Thread.sleep(20) }              // its request is out
            MusicStore(ctx).apiBase = music.base
            click("下一首")
            playUntil { s.currentMediaItem?.mediaId == queue[at] }
            slow.signal("CONT")                                  // the late address comes in now
            URL("${slow.base}/search?keywords=x").readText()       // answered after the service's request
            repeat(50) { tick(); Thread.sleep(20) }
        }
        assertEquals(queue[at], s.currentMediaItem?.mediaId)
    }

    @Test fun aLatePlaylistReplyDoesNotShowUnderAnotherPlaylist() {
        launch("MUSIC_U=qy-7f3a")
        click("我的歌单")
        rule.waitForText("睡前")
        MusicStandIn().use { slow ->
            slow.signal("STOP")
            MusicStore(ctx).apiBase = slow.base                  // 通勤路上's songs come from a stand-in held still
            click("通勤路上")
            rule.waitForText("← 返回歌单列表")
            repeat(10) { rule.mainClock.advanceTimeBy(20); Thread.sleep(30) }   // its request is out
            MusicStore(ctx).apiBase = music.base
            click("← 返回歌单列表")
            click("睡前")
            rule.waitForText("月光鱼")
            slow.signal("CONT")                                  // the late reply comes in now
            URL("${slow.base}/search?keywords=x").readText()       // answered after the app's request
            repeat(50) { Thread.sleep(20); rule.mainClock.advanceTimeBy(20) }
        }
        assertTrue(exists(hasText("月光鱼")) && !exists(hasText("深海来信")) && !exists(hasText("小河淌水")))
    }

    @Test fun pauseSeekRepeatAndPlaybackGoesOnAcrossTheApp() {
        launch()
        val s = searchAndPlay("鱼塘", "鱼塘晚风")
        pause(s)
        val (id, dur) = s.currentMediaItem!!.mediaId to s.duration
        seek(0.5f); rule.waitForText(formatDuration(dur / 2), clockMs = 20)
        click("列表"); rule.waitForText("单曲")                // 单曲: the service plays the song again when it ends
        seek(0.97f); click("播放")
        playUntil { s.currentPosition in 1..dur / 4 }
        assertEquals(id, s.currentMediaItem!!.mediaId)
        click("探索")
        playUntil { s.isPlaying && exists(hasText(s.mediaMetadata.title.toString())) }   // the mini bar over the explore page
        click(s.mediaMetadata.title.toString())                                          // opens the music tab
        rule.waitForText("我的歌单")
    }

    @Test fun lyricsFollowThePosition() {
        launch()
        val s = searchAndPlay("晚风", "鱼塘晚风")
        pause(s)
        fun color(line: String) = mutableListOf<TextLayoutResult>().also { out ->
            rule.onNode(hasText(line)).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(out) } }[0].layoutInput.style.color
        // lines at 0, 6, 12 and 18 s: the current one alone has its own colour
        fun current(line: String, other: String) = playUntil { color(line) != color(other) && color(other) == color("水面起了涟漪") }
        seek(0.6f); click("歌词"); rule.waitForText("晚风吹过鱼塘")
        current("小鱼游回家", "灯一盏一盏亮")
        seek(0.9f)
        current("灯一盏一盏亮", "小鱼游回家")
    }

    @Test fun lrcTextIsReadInTimeOrderWithEachTimeTagCounted() =
        assertEquals(listOf(1000L to "a", 3500L to "b", 5000L to "a"), parseLrc("[ti:x]\n[00:03.50]b\n[00:01.00][00:05.00]a\n[00:02]\n"))

    @Test fun accountAndLastSongSurviveARestart() {
        launch("MUSIC_U=qy-7f3a")
        val s = searchAndPlay("晚风", "鱼塘晚风")
        pause(s)
        scenario!!.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("鱼塘晚风")                  // the mini bar, from the service the app reconnects to
        click("鱼塘晚风")
        playUntil { exists(hasText("青") and hasClickAction()) }  // the account button's initial
        click("我的歌单")
        rule.waitForText("通勤路上")
        assertEquals(101L, MusicStore(ctx).lastSongId)
    }
}
