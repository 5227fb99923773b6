/*
 * Sends a friend request off the main thread, shows whether the user was added at once or must
 * approve, then reloads the card and bumps a refresh counter.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 发好友申请后重新拉取名片并触发刷新；无论结果如何都结束 busy 状态。 */
internal suspend fun contactsAddFriend(token: String, c: Api.UserCard, msgState: MutableState<String>, cardState: MutableState<Api.UserCard?>, refreshState: MutableState<Int>, cardBusyState: MutableState<Boolean>) {
    try {
        val added = withContext(Dispatchers.IO) { contactsRequestFriend(token, c) }
        msgState.value = if (added) "加上了" else "申请发出去了，等对方同意"
        val fresh = withContext(Dispatchers.IO) { contactsLoadUserCard(token, c) }
        cardState.value = fresh
        refreshState.value = refreshState.value + 1
    } catch (e: Exception) {
        // A failure in either call leaves the card and the counter as they were.
        msgState.value = e.message ?: "加好友失败"
    } finally {
        cardBusyState.value = false
    }
}
