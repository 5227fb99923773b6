/*
 * Finishes login from an already obtained cookie by checking it, saving the account to the store
 * and UI state, then loading that user's playlists. A successful call that returns no account and
 * a thrown exception give different messages. In both of those cases, the store and account state
 * are left untouched.
 */
package com.dranovan.qianling.music

import androidx.compose.runtime.MutableState
import kotlin.runCatching

/** 校验登录并加载歌单。 */
internal suspend fun musicScreenLogin(
    cookie: String,
    store: MusicStore,
    message: MutableState<String?>,
    account: MutableState<MusicApi.Account?>,
    playlists: MutableState<List<MusicApi.Playlist>>,
) {
    val accountResult = runCatching { MusicApi.checkCookie(cookie) }
    accountResult.getOrNull()
        .let { checked ->
            if (checked == null) {
                // Success with a null value means the check ran but returned no account, while
                // failure means the call itself threw.
                if (accountResult.isSuccess) {
                    setMusicMessage(message, "登录已拿到 Cookie，但账号校验失败")
                } else {
                    accountResult.exceptionOrNull()?.let { setMusicMessage(message, "登录校验失败：${it.message}") }
                }
            } else {
                store.cookie = cookie
                store.uid = checked.uid
                store.nickname = checked.nickname
                store.avatar = checked.avatar
                setMusicAccount(account, checked)
                // Playlists are requested with the checked uid and the same cookie that was just
                // stored.
                val playlistResult = runCatching { MusicApi.playlists(checked.uid, cookie) }
                // Any playlist error becomes an empty list, so the message state is not set for
                // it.
                setMusicPlaylists(playlists, playlistResult.getOrElse { emptyList() })
            }
        }
}

/** 回写登录消息。 */
private fun setMusicMessage(message: MutableState<String?>, value: String?) {
    message.value = value
}

/** 回写登录账号。 */
private fun setMusicAccount(account: MutableState<MusicApi.Account?>, value: MusicApi.Account?) {
    account.value = value
}

/** 回写用户歌单。 */
private fun setMusicPlaylists(playlists: MutableState<List<MusicApi.Playlist>>, value: List<MusicApi.Playlist>) {
    playlists.value = value
}
