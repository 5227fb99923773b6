/*
 * Deletes one post through the admin API on the IO dispatcher, then posts a success message and
 * refreshes the shared user and post lists. Any exception puts its message, or a fallback, into
 * msg instead.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.PostItem
import com.dranovan.qianling.data.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deletePostAndReload(
    token: String,
    post: PostItem,
    msg: MutableState<String>,
    scope: CoroutineScope,
    users: MutableState<List<User>>,
    posts: MutableState<List<PostItem>>,
) {
    try {
        withContext(Dispatchers.IO) { Api.adminDeletePost(token, post.id) }
        msg.value = "已删除这篇帖子"
        // This runs only after the delete call returns without throwing.
        reloadAdminData(scope, token, users, posts, msg)
    } catch (e: Exception) {
        msg.value = e.message ?: "删除失败"
    }
}
