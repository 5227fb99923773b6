/*
 * Mutes one user as a zero-argument callback. Invoking it launches a coroutine on the given scope,
 * runs the mute request on the IO dispatcher, then writes a success message into the shared
 * message state and asks for the admin user and post lists to be reloaded.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.PostItem
import com.dranovan.qianling.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implementing () -> Unit lets an instance be passed wherever a plain click handler is expected;
 * every input is fixed at construction.
 */
internal class MuteUserAction(
    private val scope: CoroutineScope,
    private val token: String,
    private val user: User,
    private val msg: MutableState<String>,
    private val users: MutableState<List<User>>,
    private val posts: MutableState<List<PostItem>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // The request runs off the caller's dispatcher, and execution resumes on the
                // scope's own context afterwards, so the state writes below happen there.
                withContext(Dispatchers.IO) {
                    muteUser(
                        token = token,
                        user = user,
                    )
                }
                msg.value = "已禁言 1 天"
                reloadAdminData(
                    scope = scope,
                    token = token,
                    users = users,
                    posts = posts,
                    msg = msg,
                )
            } catch (throwable: Exception) {
                // An Exception from either step replaces the message with its text, or a fallback
                // when that text is null.
                msg.value = throwable.message ?: "操作失败"
            }
        }
    }
}
