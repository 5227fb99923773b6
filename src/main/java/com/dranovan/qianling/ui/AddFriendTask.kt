/*
 * Sends one friend request on Dispatchers.IO and writes the outcome into caller-owned Compose
 * states. On any exception only msg changes, to the exception message or a fallback, and results
 * and refresh stay as they were.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ContactUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addFriendTask(
    token: String,
    u: ContactUser,
    msg: MutableState<String>,
    results: MutableState<List<ContactUser>>,
    refresh: MutableState<Int>,
) {
    try {
        val accepted = withContext(Dispatchers.IO) { Api.requestFriend(token, u.username) }
        msg.value = if (accepted) "已经成为好友了" else "申请发出去了"
        // Marks the matching id as a friend only when the request made them friends.
        results.value = results.value.map {
            if (accepted && it.id == u.id) it.copy(friend = true) else it
        }
        // Increments on every successful request, so anything keyed on this counter sees a new
        // value even when results is unchanged.
        refresh.value++
    } catch (e: Exception) { msg.value = e.message ?: "加好友失败" }
}
