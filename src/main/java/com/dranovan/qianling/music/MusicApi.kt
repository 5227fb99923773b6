package com.dranovan.qianling.music

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 音乐服务的客户端：搜索、歌词、Cookie 账号、歌单、播放链接。
 * Callers run on the main thread, so every call does its HTTP on the IO dispatcher; failures throw
 * with a readable message (the screens show it). The cookie goes along as the Cookie header.
 */
object MusicApi {
    /** Address of the music service, from MusicStore's setting. */
    @Volatile var base: String = MusicStore.DEFAULT_BASE

    data class Song(val id: Long, val name: String, val artist: String, val album: String, val cover: String?, val durationMs: Long)
    data class Account(val uid: Long, val nickname: String, val avatar: String?)
    data class Playlist(val id: Long, val name: String, val cover: String?, val trackCount: Int)

    suspend fun search(keyword: String, limit: Int, offset: Int, cookie: String?): List<Song> =
        songs(get("/search?keywords=${URLEncoder.encode(keyword, "UTF-8")}&limit=$limit&offset=$offset", cookie))

    /** LRC text of a song ("" when it has none). */
    suspend fun lyric(id: Long, cookie: String?): String = get("/lyric?id=$id", cookie).optString("lrc")

    /** The account the cookie signs in; a refused cookie throws. */
    suspend fun checkCookie(cookie: String): Account =
        get("/account", cookie).getJSONObject("account").let {
            Account(it.getLong("uid"), it.optString("nickname"), it.optString("avatar").ifBlank { null })
        }

    suspend fun playlists(uid: Long, cookie: String): List<Playlist> {
        val arr = get("/playlists?uid=$uid", cookie).optJSONArray("playlists") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let {
                Playlist(it.getLong("id"), it.optString("name"), it.optString("cover").ifBlank { null }, it.optInt("trackCount"))
            }
        }
    }

    suspend fun playlistTracks(id: Long, cookie: String?): List<Song> = songs(get("/playlist/tracks?id=$id", cookie))

    /** Stream URL of a song, null when it can't be played. */
    suspend fun playUrl(id: Long, cookie: String?): String? = get("/song/url?id=$id", cookie).optString("url").ifBlank { null }

    private fun songs(json: JSONObject): List<Song> {
        val arr = json.optJSONArray("songs") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let {
                Song(it.getLong("id"), it.optString("name"), it.optString("artist"), it.optString("album"),
                    it.optString("cover").ifBlank { null }, it.optLong("durationMs"))
            }
        }
    }

    private suspend fun get(path: String, cookie: String?): JSONObject = withContext(Dispatchers.IO) {
        val c = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        c.connectTimeout = 8_000; c.readTimeout = 15_000
        if (!cookie.isNullOrBlank()) c.setRequestProperty("Cookie", cookie)
        try {
            val ok = c.responseCode in 200..299
            val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!ok) throw IOException(json.optString("msg").ifBlank { "HTTP ${c.responseCode}" })
            json
        } finally { c.disconnect() }
    }
}

private val LRC_TAG = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?]""")

/** LRC text → (time ms, line) pairs sorted by time; a line with several time tags counts at each. */
fun parseLrc(text: String): List<Pair<Long, String>> = text.lines().flatMap { line ->
    val words = line.replace(LRC_TAG, "").trim()
    LRC_TAG.findAll(line).map { m ->
        val (mm, ss, frac) = m.destructured
        mm.toLong() * 60_000 + ss.toLong() * 1000 + frac.padEnd(3, '0').take(3).toLong() to words
    }.toList()
}.filter { it.second.isNotEmpty() }.sortedBy { it.first }

/** 3:07 style clock label of a position or duration in ms. */
fun formatDuration(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/** Downloads and decodes a cover; null on any failure. Blocking: callers run it on IO. */
fun loadBitmap(url: String): Bitmap? =
    runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
