/*
 * Runs a background media-session playback service that keeps its own song queue and gives
 * ExoPlayer one song at a time. Controllers send custom commands, and handleCommand dispatches
 * them; a queue command replaces the queue and calls playIndex. playIndex looks up a stream URL in
 * a coroutine and then loads it as the player's only item. When the player ends, onEnded replays
 * the song or calls next, and next, prev and advance choose the new index by repeat mode before
 * calling playIndex again. Session-level skip buttons reach the same methods through a forwarding
 * player, and MusicStore supplies the cookie and records the last song.
 */
package com.dranovan.qianling.music

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 播放服务：MediaSessionService → 通知栏媒体控件 + 后台持续播放 + 音频焦点。
 *
 * 队列/播放流程（在 service 内做 URL 解析与顺序切歌）：
 *  - 收到 ACTION_PLAY_QUEUE（songs/index/repeat）→ 解析队列 → 播 index
 *  - 播完 → onEnded：单曲循环 重播当前曲；列表/乱序 播下一首
 *  - 切上/下首 由 ACTION_NEXT/PREV（repeatMode 决定是顺序还是随机）
 *
 * 控制命令以自定义命令经 MediaSession 下发，payload 放在 Bundle 里。
 */
class MusicService : MediaSessionService() {

    companion object {
        const val ACTION_TOGGLE = "com.dranovan.qianling.music.TOGGLE"
        const val ACTION_NEXT = "com.dranovan.qianling.music.NEXT"
        const val ACTION_PREV = "com.dranovan.qianling.music.PREV"
        const val ACTION_PLAY_QUEUE = "com.dranovan.qianling.music.PLAY_QUEUE"
        const val ACTION_REPEAT = "com.dranovan.qianling.music.REPEAT"

        const val EXTRA_SONGS = "songs"
        const val EXTRA_INDEX = "index"
        const val EXTRA_REPEAT = "repeat"

        /** 把当前队列序列化成给 service 用的 JSON（含封面/时长）。 */
        fun songsJson(list: List<MusicApi.Song>): String {
            // Builds the array that parseSongs reads back; a null cover is written as an empty
            // string, which parseSongs turns back into null through ifBlank.
            val arr = JSONArray()
            list.forEach {
                arr.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                        .put("artist", it.artist)
                        .put("album", it.album)
                        .put("cover", it.cover ?: "")
                        .put("durationMs", it.durationMs)
                )
            }
            return arr.toString()
        }

        const val REPEAT_LIST = 0
        const val REPEAT_ONE = 1
        const val REPEAT_SHUFFLE = 2

        /**
         * These are added to the forwarding player's commands so controllers offer skip buttons
         * even though the real player only ever has one item.
         */
        private val QUEUE_COMMANDS = intArrayOf(
            Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        )
    }

    private var session: MediaSession? = null
    private var player: ExoPlayer? = null
    private lateinit var store: MusicStore
    /**
     * The coroutines resume on the main thread, so the player and the queue fields are changed
     * from the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var queue: List<MusicApi.Song> = emptyList()
    /**
     * Position in queue of the song last requested; it is set before that song's URL is known.
     */
    private var index = 0
    private var repeatMode = REPEAT_LIST
    /**
     * Set true when playIndex starts a lookup and false once the lookup returns while its job is
     * still active.
     */
    private var resolving = false
    /** The running URL lookup; a newer playIndex cancels it. */
    private var resolveJob: Job? = null
    /** 顺序切歌失败计数：防 API 死/无 cookie 时 onEnded→advance→播完→onEnded 死循环。 */
    private var failStreak = 0

    override fun onCreate() {
        super.onCreate()
        store = MusicStore(this)
        // Passing true with the audio attributes lets ExoPlayer manage audio focus, and the noisy
        // flag pauses playback when the audio output is unplugged.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA).build(), true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
            .also { exo ->
                // 播完交给 onEnded：单曲循环 重播，列表 / 乱序 播下一首
                exo.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // Because the player holds a single item, reaching STATE_ENDED is the only
                        // point where playback moves on by itself.
                        if (state == Player.STATE_ENDED) onEnded()
                    }
                })
            }

        // Next / previous from the session (notification, headset, other controllers) move through
        // this service's queue; the player itself only ever holds the current song.
        val sessionPlayer = object : ForwardingPlayer(player!!) {
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().buildUpon().addAll(*QUEUE_COMMANDS).build()
            // Reports the queue commands as available whatever the wrapped player says, matching
            // getAvailableCommands.
            override fun isCommandAvailable(command: Int) = command in QUEUE_COMMANDS || super.isCommandAvailable(command)
            // Skips go through the service's repeat-mode rules instead of the player's own
            // playlist.
            override fun seekToNext() = this@MusicService.next()
            override fun seekToNextMediaItem() = this@MusicService.next()
            override fun seekToPrevious() = this@MusicService.prev()
            override fun seekToPreviousMediaItem() = this@MusicService.prev()

            // The session hears of command changes from the one-item player; right after, it is told
            // these commands again.
            private val listeners = mutableListOf<Player.Listener>()
            // Records each session listener so the command set can be sent to it again.
            override fun addListener(listener: Player.Listener) { listeners += listener; super.addListener(listener) }
            override fun removeListener(listener: Player.Listener) { listeners -= listener; super.removeListener(listener) }
            init {
                player!!.addListener(object : Player.Listener {
                    override fun onAvailableCommandsChanged(commands: Player.Commands) {
                        // Posting defers the resend until the wrapped player's own callback has
                        // run, so the fuller set, which includes QUEUE_COMMANDS, arrives last;
                        // toList walks a copy in case listeners change meanwhile.
                        Handler(Looper.getMainLooper()).post { listeners.toList().forEach { it.onAvailableCommandsChanged(availableCommands) } }
                    }
                })
            }
        }

        session = MediaSession.Builder(this, sessionPlayer)
            .setCallback(object : MediaSession.Callback {
                // Every connecting controller may send the app's custom commands.
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo
                ): MediaSession.ConnectionResult {
                    // Adds the five custom actions to the default commands; the session refuses
                    // custom commands that are not in this set before onCustomCommand runs.
                    val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().apply {
                        listOf(ACTION_TOGGLE, ACTION_NEXT, ACTION_PREV, ACTION_PLAY_QUEUE, ACTION_REPEAT)
                            .forEach { add(SessionCommand(it, Bundle.EMPTY)) }
                    }.build()
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(commands).build()
                }

                // 自定义命令统一交给 handleCommand
                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    customCommand: SessionCommand,
                    args: Bundle
                ): ListenableFuture<SessionResult> {
                    handleCommand(customCommand.customAction, args)
                    // Reports success for every action, including unknown ones and queue commands
                    // that carry no songs.
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }
            })
            .build()
            .also { addSession(it) }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // When the task is swiped away, the service stops unless the player is set to play.
        if (player == null || !player!!.playWhenReady) stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        scope.cancel()
        // The scope is cancelled first, so a pending lookup cannot touch the player after it is
        // released; session.player is the forwarding player, which passes release on to ExoPlayer.
        session?.run { player.release(); release() }
        session = null
        player = null
        super.onDestroy()
    }

    // ---------------- 命令分发 ----------------

    private fun handleCommand(action: String?, args: Bundle) {
        when (action) {
            ACTION_TOGGLE -> player?.let { if (it.isPlaying) it.pause() else it.play() }
            ACTION_NEXT -> next()
            ACTION_PREV -> prev()
            // A missing extra keeps the current mode. Any int is accepted, and values other than 1
            // and 2 take the same else branches as REPEAT_LIST in advance and prev.
            ACTION_REPEAT -> repeatMode = args.getInt(EXTRA_REPEAT, repeatMode)
            ACTION_PLAY_QUEUE -> {
                // Without a songs extra the whole command is ignored, including its repeat value.
                val json = args.getString(EXTRA_SONGS) ?: return
                val start = args.getInt(EXTRA_INDEX, 0)
                // The queue is replaced before the empty check. Invalid JSON therefore leaves an
                // empty queue, which makes next and prev do nothing while the current item keeps
                // playing.
                queue = parseSongs(json)
                // 同时同步当前循环模式
                repeatMode = args.getInt(EXTRA_REPEAT, repeatMode)
                if (queue.isEmpty()) return
                // Clamps the start index: for example, index 7 with 3 songs plays index 2, and a
                // negative index plays 0.
                playIndex(start.coerceIn(0, queue.lastIndex))
            }
        }
    }

    /**
     * Any parse error gives an empty list. Entries that are not objects are skipped, and missing
     * fields become 0 or an empty string.
     */
    private fun parseSongs(json: String): List<MusicApi.Song> = runCatching {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                MusicApi.Song(
                    id = it.optLong("id"),
                    name = it.optString("name"),
                    artist = it.optString("artist"),
                    album = it.optString("album"),
                    cover = it.optString("cover").ifBlank { null },
                    durationMs = it.optLong("durationMs")
                )
            }
        }
    }.getOrDefault(emptyList())

    // ---------------- 解析并播放 ----------------

    private fun playIndex(i: Int) {
        val exo = player ?: return
        val song = queue.getOrNull(i) ?: return
        // The index changes at once, so a skip made during the lookup counts from the new song,
        // and cancelling the older job throws its result away.
        index = i
        resolving = true
        resolveJob?.cancel()
        resolveJob = scope.launch {
            // A failed lookup becomes null. That includes cancellation, which the isActive check
            // below then catches.
            val url = runCatching { MusicApi.playUrl(song.id, store.cookie) }.getOrNull()
            // A newer song was asked for while this one's URL was looked up: that one plays.
            if (!isActive) return@launch
            resolving = false
            if (url.isNullOrBlank()) {
                // 该歌解不出：跳到下一首。
                // 用失败计数防：所有曲解不出时 不进 onEnded→advance 死循环（接口挂了也只挑一轮）。
                failStreak++
                if (failStreak >= queue.size.coerceAtLeast(1)) {
                    failStreak = 0; exo.stop(); exo.clearMediaItems()
                    return@launch
                }
                // Moves on according to repeat mode; in shuffle the retries are random, so the
                // limit caps attempts, not distinct songs.
                advance()
                return@launch
            }
            failStreak = 0
            // Replaces the player's single item.
            exo.setMediaItem(toMediaItem(song, url))
            exo.prepare()
            exo.play()
            // Only songs that actually start are recorded.
            store.lastSongId = song.id
        }
    }

    private fun onEnded() {
        if (repeatMode == REPEAT_ONE) {
            // Replays from the start without a new URL lookup.
            player?.seekTo(0); player?.play()
        } else {
            next()
        }
    }

    private fun next() {
        if (queue.isEmpty()) return
        // With one song in list mode it replays instead of advancing, which would look up the same
        // song's URL again.
        if (repeatMode == REPEAT_LIST && queue.size == 1) {
            // 列表循环且只有一首：重播
            player?.seekTo(0); player?.play()
        } else {
            advance()
        }
    }

    /** 列表循环 / 乱序 / 单曲切换：算出下一首 index */
    private fun advance() {
        if (queue.isEmpty()) return
        // For example, index 2 of 3 wraps to 0. REPEAT_ONE also takes the else branch, so a manual
        // next still moves on.
        val ni = when (repeatMode) {
            // Picks any index but the current one; for example, with 4 songs at index 1 it picks
            // from 0, 2 and 3, and a single song falls back to itself.
            REPEAT_SHUFFLE -> (queue.indices.filter { it != index }.randomOrNull() ?: index)
            else -> (index + 1) % queue.size
        }
        playIndex(ni)
    }

    private fun prev() {
        if (queue.isEmpty()) return
        // Shuffle picks another random index and keeps no history. Otherwise size is added before
        // the modulo, so index 0 of 3 gives 2.
        val ni = when (repeatMode) {
            REPEAT_SHUFFLE -> (queue.indices.filter { it != index }.randomOrNull() ?: index)
            else -> (index - 1 + queue.size) % queue.size
        }
        playIndex(ni)
    }

    private fun toMediaItem(s: MusicApi.Song, url: String): MediaItem {
        val meta = MediaMetadata.Builder()
            .setTitle(s.name).setArtist(s.artist).setAlbumTitle(s.album).apply {
                // Artwork is set only for non-null covers, and parseSongs has already turned blank
                // covers into null.
                s.cover?.let { setArtworkUri(Uri.parse(it)) }
            }.build()
        return MediaItem.Builder().setMediaId(s.id.toString()).setUri(url).setMediaMetadata(meta).build()
    }
}
