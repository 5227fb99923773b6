/*
 * Shows a single hint row in a lazy list whose text depends on whether an account is set.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 未登录时提示登录以同步歌单，已登录时提示还没有歌单。
@Composable
internal fun LazyItemScope.AccountHint(account: MutableState<MusicApi.Account?>) {
    // Reading account.value here makes the hint recompose whenever login state changes.
    MusicHint(if (account.value == null) "登录后可同步歌单（网易云账号）" else "还没有歌单")
}
