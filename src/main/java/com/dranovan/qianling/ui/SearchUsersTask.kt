/*
 * Runs a user search on Dispatchers.IO with the trimmed query and replaces results with the
 * returned list. It sets msg only when nothing matches or the call fails.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ContactUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchUsersTask(
    token: String,
    searchQ: MutableState<String>,
    results: MutableState<List<ContactUser>>,
    msg: MutableState<String>,
    searchBusy: MutableState<Boolean>,
) {
    // On failure results keeps its old list, and searchBusy is cleared in every case, including an
    // exception.
    try {
        val found = withContext(Dispatchers.IO) { Api.searchUsers(token, searchQ.value.trim()) }
        results.value = found
        if (results.value.isEmpty()) msg.value = "没找到这个人"
    } catch (e: Exception) { msg.value = e.message ?: "搜索失败"
    } finally { searchBusy.value = false }
}
