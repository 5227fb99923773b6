/*
 * Sends a like toggle and records its outcome in Compose state owned by the caller.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.dranovan.qianling.data.Api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleLikeOnce(
    token: String,
    postId: Long,
    likedState: MutableState<Boolean>,
    msgState: MutableState<String>,
) {
    var liked by likedState
    var msg by msgState
    try {
        // The network call runs on the IO dispatcher, and the state writes happen after
        // withContext returns to the caller's context.
        val nowLiked = withContext(Dispatchers.IO) { Api.likePost(token, postId) }
        liked = nowLiked
        msg = if (nowLiked) "已喜欢" else "已取消"
    } catch (e: Exception) {
        // On failure, liked keeps its old value and only msg changes.
        msg = e.message ?: "操作失败"
    }
}
