/*
 * Handles the login dialog's button action by checking the entered cookie and reporting the
 * outcome. It sets busy and clears the tip, then calls MusicApi.checkCookie on the trimmed cookie
 * inside runCatching. A returned account is copied into the store before onLoggedIn is called,
 * while a null account or a thrown exception only changes the tip. Busy is reset afterwards.
 */
package com.dranovan.qianling.music

import androidx.compose.runtime.MutableState
import kotlin.runCatching

/** 点登录校验 Cookie。 */
internal suspend fun loginDialogCheckAction(
    busy: MutableState<Boolean>,
    tip: MutableState<String>,
    cookie: MutableState<String>,
    store: MusicStore,
    onLoggedIn: (MusicApi.Account) -> Unit,
) {
    setLoginBusy(busy, true)
    setLoginTip(tip, "")
    val result = runCatching { MusicApi.checkCookie(cookie.getLoginCookie().trim()) }
    result
        .onSuccess { account ->
            if (account == null) {
                setLoginTip(tip, "Cookie 无效或已过期")
            } else {
                store.cookie = cookie.getLoginCookie().trim()
                store.uid = account.uid
                store.nickname = account.nickname
                store.avatar = account.avatar
                onLoggedIn(account)
            }
        }
        .also {
            // This runs after onSuccess on the same result, so a thrown error sets its own tip and
            // the null-account message never also appears.
            result.exceptionOrNull()?.let { setLoginTip(tip, "校验失败：${it.message}") }
        }
    setLoginBusy(busy, false)
}

/** 读取 Cookie。 */
private fun MutableState<String>.getLoginCookie(): String = value

/** 设置校验中状态。 */
private fun setLoginBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/** 设置提示。 */
private fun setLoginTip(tip: MutableState<String>, value: String) {
    tip.value = value
}
