/*
 * Lifts a user's mute as a callback built the same way as the mute action: each invocation starts
 * a coroutine on the supplied scope, sends the unmute request for the user's id on the IO
 * dispatcher, then posts a confirmation to the shared message state and triggers a reload of the
 * admin lists.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.PostItem
import com.dranovan.qianling.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All state holders are shared with the caller, so writes here become visible to whatever reads
 * them.
 */
internal class UnmuteUserAction(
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
                withContext(Dispatchers.IO) {
                    // Only the user's id is sent, together with the session token.
                    Api.adminUnmute(
                        token,
                        user.id,
                    )
                }
                msg.value = "已解禁"
                // This reload runs only if the unmute request returned without throwing; a failed
                // request jumps straight to the catch.
                reloadAdminData(
                    scope = scope,
                    token = token,
                    users = users,
                    posts = posts,
                    msg = msg,
                )
            } catch (throwable: Exception) {
                // The error text, or a fallback when it is null, overwrites any earlier message.
                msg.value = throwable.message ?: "操作失败"
            }
        }
    }
}
