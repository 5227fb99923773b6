/*
 * Saves the music player's settings and login details in a private SharedPreferences file, each
 * property with its own key and written with apply. Building a store also copies the saved API
 * base into MusicApi.base, and the apiBase setter writes the trimmed value to both places.
 */
package com.dranovan.qianling.music

import android.content.Context

/** 音乐播放器持久化：登录 cookie + 当前登录账号 + 上次播放曲目。 */
class MusicStore(context: Context) {
    /**
     * The application context is used so that holding a store does not keep an activity alive.
     */
    private val sp = context.applicationContext.getSharedPreferences("music", Context.MODE_PRIVATE)

    /** 音乐服务地址（设置）；MusicApi 用它。 */
    var apiBase: String
        get() = sp.getString("api_base", null) ?: DEFAULT_BASE
        set(v) { sp.edit().putString("api_base", v.trim()).apply(); MusicApi.base = v.trim() }

    /**
     * Runs after sp is set up because it is declared later, and MusicApi.base takes the stored
     * value or the default.
     */
    init { MusicApi.base = apiBase }

    /** 登录 cookie；取播放链接时随请求带上 */
    var cookie: String?
        get() = sp.getString("cookie", null)
        set(v) = sp.edit().putString("cookie", v).apply()

    /**
     * Gives an empty string when no nickname has been saved.
     */
    var nickname: String
        get() = sp.getString("nickname", "") ?: ""
        set(v) = sp.edit().putString("nickname", v).apply()

    /**
     * Gives 0 when no value has been saved.
     */
    var uid: Long
        get() = sp.getLong("uid", 0L)
        set(v) = sp.edit().putLong("uid", v).apply()

    var avatar: String?
        get() = sp.getString("avatar", null)
        set(v) = sp.edit().putString("avatar", v).apply()

    /** 上次播放的歌曲 id */
    var lastSongId: Long
        get() = sp.getLong("last_song", 0L)
        set(v) = sp.edit().putLong("last_song", v).apply()

    /**
     * Used while no api_base value is stored.
     */
    companion object { const val DEFAULT_BASE = "https://music-api.example" }
}
