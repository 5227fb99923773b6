/*
 * Connects asynchronously to MusicService through a Media3 MediaController and mirrors the
 * player's state into Compose state that the UI reads. connect() builds the controller on the main
 * executor, attaches the listener and seeds every field from the controller; after that the
 * listener keeps the fields current. Queue, index and repeat mode are set locally first and then
 * pushed to the service as custom commands. While no controller exists, those commands are dropped
 * without notice. dispose() detaches and releases everything, after which connect() may run again.
 */
package com.dranovan.qianling.music

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/**
 * 跟音乐播放器 Service 的连接。
 *
 * - 控制指令走 MediaController 的自定义命令（SessionCommand）。
 * - 显示状态（标题/封面/播放态/时长/队列/模式）以 compose state 暴露，UI 直接读。
 */
class MusicController(private val context: Context) {

    /**
     * Non-null from connect() until dispose(); it both blocks a second connect and lets a late
     * callback tell whether it is stale.
     */
    private var connectFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null

    /** 是否连接上了 Service。 */
    var connected by mutableStateOf(false); private set
    var isPlaying by mutableStateOf(false); private set
    var title by mutableStateOf(""); private set
    var artist by mutableStateOf(""); private set
    var album by mutableStateOf(""); private set
    var artwork by mutableStateOf<String?>(null); private set
    var mediaId by mutableLongStateOf(0L); private set

    // ---- 进度 ----
    var durationMs by mutableLongStateOf(0L); private set
    /** STATE_* 同 Media3 Player 常量 */
    var playbackState by mutableIntStateOf(Player.STATE_IDLE); private set
    var error by mutableStateOf(""); private set

    // ---- 队列 / 模式 ----
    var repeatMode by mutableIntStateOf(MusicService.REPEAT_LIST); private set
    /**
     * Only play() replaces the queue; queueIndex then follows the playing mediaId through
     * syncQueueIndex.
     */
    var queue by mutableStateOf<List<MusicApi.Song>>(emptyList()); private set
    var queueIndex by mutableIntStateOf(0); private set

    private val listener = object : Player.Listener {
        override fun onMediaMetadataChanged(metadata: MediaMetadata) = applyMetadata(metadata)
        override fun onIsPlayingChanged(p: Boolean) { isPlaying = p }
        override fun onPlaybackStateChanged(state: Int) {
            playbackState = state
            if (state == Player.STATE_READY) {
                // Duration can be negative (unset) before the player is ready, so it is clamped to
                // 0; without a controller the old value is kept.
                durationMs = controller?.duration?.coerceAtLeast(0) ?: durationMs
            }
        }
        override fun onPlayerError(error: PlaybackException) {
            this@MusicController.error = "播放出错：${error.errorCodeName}"
        }
    }

    val hasSong: Boolean get() = title.isNotBlank()

    fun connect() {
        // A connection already made or still being made is kept.
        if (controller != null || connectFuture != null) return
        val token = SessionToken(context, ComponentName(context, MusicService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        connectFuture = future
        future.addListener({
            // dispose() ran (and released this future's controller) before this callback came.
            if (connectFuture !== future) return@addListener
            runCatching {
                // get() throws if the connection failed, and runCatching turns that into the error
                // text below.
                val c = future.get()
                c.addListener(listener)
                controller = c
                connected = true
                c.currentMediaItem?.mediaMetadata?.let { applyMetadata(it) }
                c.currentMediaItem?.mediaId?.toLongOrNull()?.let {
                    mediaId = it
                    syncQueueIndex(it)
                }
                isPlaying = c.isPlaying
                playbackState = c.playbackState
                durationMs = c.duration.coerceAtLeast(0)
            }.onFailure {
                error = "播放器连接失败"
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun dispose() {
        controller?.removeListener(listener)
        connectFuture?.let {
            // Releases the controller if the future completed, or cancels a pending one.
            runCatching { MediaController.releaseFuture(it) }
        }
        connectFuture = null
        controller = null
        connected = false
    }

    private fun applyMetadata(m: MediaMetadata) {
        title = m.title?.toString().orEmpty()
        artist = m.artist?.toString().orEmpty()
        album = m.albumTitle?.toString().orEmpty()
        artwork = m.artworkUri?.toString()
        controller?.currentMediaItem?.mediaId?.toLongOrNull()?.let {
            mediaId = it
            syncQueueIndex(it)
        }
        // Unlike the listener, this falls back to 0 rather than keeping the old duration when
        // there is no controller.
        durationMs = controller?.duration?.coerceAtLeast(0) ?: 0L
    }

    /** 按歌曲 id 在当前队列中定位下标；找不到时保持原值。 */
    private fun syncQueueIndex(id: Long) {
        // Example: for queue ids [5, 9, 12], id 9 gives index 1, while id 7 gives -1 and the index
        // is left as it was.
        val i = queue.indexOfFirst { it.id == id }
        if (i >= 0) queueIndex = i
    }

    // ---- 自定义命令：发送 ----

    private fun send(action: String, args: Bundle = Bundle.EMPTY) {
        val c = controller ?: return
        runCatching {
            // The command's own extras stay empty and all data travels in args; any exception from
            // sending is swallowed.
            c.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args)
        }
    }

    /** 整张队列由客户端构好，一条命令发给 Service。 */
    fun play(songs: List<MusicApi.Song>, startIndex: Int = 0) {
        if (songs.isEmpty()) return
        queue = songs
        // Clamped so the service never gets an out-of-range index: startIndex 7 with 3 songs
        // becomes 2, and -1 becomes 0.
        queueIndex = startIndex.coerceIn(0, songs.lastIndex)
        error = ""
        send(MusicService.ACTION_PLAY_QUEUE, Bundle().apply {
            putString(MusicService.EXTRA_SONGS, MusicService.songsJson(songs))
            putInt(MusicService.EXTRA_INDEX, queueIndex)
            putInt(MusicService.EXTRA_REPEAT, repeatMode)
        })
    }

    /**
     * Play/pause toggling goes through the service, while pause and resume below call the
     * controller directly.
     */
    fun toggle() = send(MusicService.ACTION_TOGGLE)
    fun pause() { controller?.pause() }
    fun resume() { controller?.play() }
    fun next() = send(MusicService.ACTION_NEXT)
    fun prev() = send(MusicService.ACTION_PREV)

    /** 循环模式三态打转。 */
    fun cycleRepeat() {
        // Cycles 0, 1, 2, 0. The local mode changes even when the command is dropped because there
        // is no controller.
        repeatMode = (repeatMode + 1) % 3
        send(MusicService.ACTION_REPEAT, Bundle().apply { putInt(MusicService.EXTRA_REPEAT, repeatMode) })
    }

    /**
     * Negative positions are clamped to 0.
     */
    fun seekTo(positionMs: Long) { controller?.seekTo(positionMs.coerceAtLeast(0)) }

    /** 当前播放位置毫秒。 */
    fun positionMs(): Long = controller?.currentPosition ?: 0L

    /** 传入的 queue 是否就是当前播放的队列。 */
    fun isSameQueue(list: List<MusicApi.Song>): Boolean {
        // Compares ids in order, so the same songs in a different order give false, and an empty
        // list always gives false.
        return list.isNotEmpty()
            && queue.size == list.size
            && queue.map(MusicApi.Song::id) == list.map(MusicApi.Song::id)
    }
}
