package com.dranovan.qianling

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.music.MusicApi
import com.dranovan.qianling.music.MusicService
import com.dranovan.qianling.music.parseLrc
import com.dranovan.qianling.music.MusicStore
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

/** The host step for MusicService: Robolectric's bindService creates no service, so this creates it and
 *  hands its binder to bindService as Android would; MusicController then connects as on a phone. */
fun hostMusicService(app: Application): ServiceController<MusicService> {
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, MusicService::class.java.name)
    val service = Robolectric.buildService(MusicService::class.java, intent).create()
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName(app, MusicService::class.java), service.get().onBind(intent))
    return service
}

/** The application in every Robolectric run (robolectric.properties): the home screen connects to the
 *  player service at once, so the service is hosted from the start, in tests and the start runner alike. */
class MusicHostApp : Application() {
    private lateinit var hosted: ServiceController<MusicService>
    override fun onCreate() { super.onCreate(); hosted = hostMusicService(this) }
    // Robolectric ends each test here; media3 keeps its sessions in a static registry, so the session goes too.
    override fun onTerminate() { hosted.destroy(); super.onTerminate() }
}

/** Runs stubs/music.py (the music service stand-in) on a free port. */
class MusicStandIn : AutoCloseable {
    val base = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    private val proc = ProcessBuilder("python3", "stubs/music.py", "--port", base.substringAfterLast(':'))
        .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
    init { check(proc.inputStream.bufferedReader().readLine()?.contains("listening") == true) { "music stand-in did not start" } }
    override fun close() { proc.destroy(); proc.waitFor() }
}

/** Music tab: search and play, sign-in, playlists, transport through the media session, lyrics, restarts. */
@RunWith(RobolectricTestRunner::class)
class MusicTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = StandIn("--admin", "admin:adminpw")
    private val music = MusicStandIn()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() { scenario?.close(); music.close(); server.close() }

    private fun launch() {
        addExternalStorage()
        Prefs.saveApiBase(ctx, server.base)
        Api.base = server.base
        Prefs.saveToken(ctx, Api.login("admin", "adminpw").token)
        MusicStore(ctx).apiBase = music.base
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("音乐")
        click("音乐")
        rule.waitForText("我的歌单")
    }

    private fun click(text: String) =
        rule.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction())[0]
            .apply { runCatching { performScrollTo() } }.performClick()

    private fun search(word: String) {
        rule.onNode(hasSetTextAction() and hasText("搜歌曲/艺人/专辑")).performTextInput(word)
        rule.onAllNodes(hasContentDescription("搜索") and hasClickAction())[0].performClick()
    }

    /** Lets the device clock run (Robolectric's stands still) until [matcher] shows, so the player moves on. */
    private fun playUntil(matcher: SemanticsMatcher, what: String = matcher.description) {
        val end = System.currentTimeMillis() + 30_000
        while (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "no $what on screen: ${rule.screenTexts()}" }
            repeat(5) { ShadowSystemClock.advanceBy(Duration.ofMillis(10)); Thread.sleep(2) }
        }
    }
    private fun playUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "not reached: ${rule.screenTexts()}" }
            repeat(5) { ShadowSystemClock.advanceBy(Duration.ofMillis(10)); Thread.sleep(2) }
            rule.waitForIdle()
        }
    }
    private val playing = hasContentDescription("暂停")
    private fun searchAndPlay() {
        search("鱼塘")
        rule.waitForText("鱼塘清晨")
        click("鱼塘晚风")
        playUntil(playing)
        playUntil { rule.onAllNodes(hasText("0:24")).fetchSemanticsNodes().size == 2 }   // the row's and the bar's duration
    }

    /** Pauses through the bar's button (tapped again if it caught the player between buffering and playing). */
    private fun pause(session: MediaController) {
        playUntil {
            if (session.playWhenReady && rule.onAllNodes(playing).fetchSemanticsNodes().isNotEmpty()) click("暂停")
            !session.playWhenReady
        }
        playUntil(hasContentDescription("播放"))
    }

    /** A second controller on the session, as the notification or a headset has. */
    private fun sessionController(): MediaController {
        val f = MediaController.Builder(ctx, SessionToken(ctx, ComponentName(ctx, MusicService::class.java))).buildAsync()
        playUntil { f.isDone }
        return f.get()
    }

    @Test fun searchAndPlayShowsTitleArtistTimeAndProgress() {
        launch()
        searchAndPlay()
        rule.onNode(hasText("青鳞")).assertExists()                                  // the bar's artist line
        playUntil(SemanticsMatcher("a position past 0:00") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("0:(0[1-9]|1\\d)").matches(it.text) } }, "position")
    }

    @Test fun aCookieIsCheckedByTheMusicServiceAndAWrongOneRefused() = runBlocking {
        MusicStore(ctx).apiBase = music.base
        assertEquals("Cookie 无效或已过期", runCatching { MusicApi.checkCookie("MUSIC_U=nope") }.exceptionOrNull()?.message)
        assertEquals(MusicApi.Account(9001, "青鱼", null), MusicApi.checkCookie("__csrf=x; MUSIC_U=qy-7f3a"))
    }

    @Test fun playlistQueueMovesWithNextAndPreviousAlsoFromTheSession() {
        MusicStore(ctx).cookie = "MUSIC_U=qy-7f3a"
        launch()
        click("我的歌单")
        rule.waitForText("3 首")
        click("通勤路上")
        rule.waitForText("深海来信")
        click("小河淌水")
        playUntil(playing)
        click("列表")                     // 单曲: a song that ends plays again, so the queue moves only when told
        rule.waitForText("单曲")
        val session = sessionController()
        val queue = listOf("101", "103", "105")
        val at = queue.indexOf(session.currentMediaItem?.mediaId)
        assertTrue(at >= 0)
        val next = queue[(at + 1) % 3]
        click("下一首")
        playUntil { session.currentMediaItem?.mediaId == next }
        session.seekToPrevious()
        playUntil { session.currentMediaItem?.mediaId == queue[at] }
        session.seekToNext()
        playUntil { session.currentMediaItem?.mediaId == next }
        session.release()
    }

    @Test fun pauseSeekRepeatAndTheBarAcrossTheApp() {
        launch()
        searchAndPlay()
        val session = sessionController()
        pause(session)
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        rule.waitForText("0:12", clockMs = 20)
        click("列表")
        rule.waitForText("单曲")
        click("播放")
        playUntil(playing)
        click("探索")
        playUntil { session.currentPosition > 13_000 }      // still playing in the service with the tab left
        assertTrue(session.isPlaying)
        click("鱼塘晚风")                                    // the mini bar over the explore page opens the music tab
        rule.waitForText("我的歌单")
        session.release()
    }

    @Test fun lyricsOfTheCurrentSong() {
        launch()
        searchAndPlay()
        click("歌词")
        rule.waitForText("晚风吹过鱼塘")
        rule.waitForText("灯一盏一盏亮")
        assertEquals(listOf(1000L to "a", 3500L to "b", 5000L to "a"), parseLrc("[ti:x]\n[00:03.50]b\n[00:01.00][00:05.00]a\n[00:02]\n"))
    }

    @Test fun accountAndLastSongSurviveARestart() {
        MusicStore(ctx).cookie = "MUSIC_U=qy-7f3a"
        launch()
        searchAndPlay()
        val session = sessionController()
        pause(session)
        val (id, title) = session.run { currentMediaItem!!.mediaId.toLong() to mediaMetadata.title.toString() }
        scenario!!.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText(title)                      // the mini bar, from the service the app reconnects to
        click(title)
        rule.waitForText("青")                       // the account button's initial
        click("我的歌单")
        rule.waitForText("通勤路上")
        assertEquals(id, MusicStore(ctx).lastSongId)
    }
}
