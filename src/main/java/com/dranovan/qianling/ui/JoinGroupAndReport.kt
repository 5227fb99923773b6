/*
 * Joins the group whose trimmed id is in joinId by calling Api.joinGroup on the IO dispatcher. On
 * success it clears the id, reports success and bumps refresh; any exception's message goes to msg
 * instead.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun joinGroupAndReport(
    token: String,
    joinId: MutableState<String>,
    msg: MutableState<String>,
    refresh: MutableState<Int>
) {
    try {
        withContext(Dispatchers.IO) { Api.joinGroup(token, joinId.value.trim()) }
        joinId.value = ""; msg.value = "加进去了"; refresh.value++
    } catch (e: Exception) { msg.value = e.message ?: "加入失败" }
}
