/*
 * Shows one incoming friend request as a row with avatar, sender name, a line naming who the
 * request targets, and accept and decline buttons. Each button holds a remembered action object
 * that launches respondRequest in the caller's scope. That call sends the answer on the IO
 * dispatcher, then writes a status text into msg and increments refresh so observers can reload;
 * on failure only msg changes.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.data.FriendRequest
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.theme.TextMuted

import kotlinx.coroutines.CoroutineScope
import com.dranovan.qianling.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun FriendRequestRow(request: FriendRequest, scope: CoroutineScope, token: String?, msg: MutableState<String>, refresh: MutableState<Int>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AvatarImage(request.user?.avatar ?: "", size = 36.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(request.user?.displayName ?: "某人", style = MaterialTheme.typography.bodyMedium)
            // A blank toName gives the generic "add you" text; otherwise the target name is
            // quoted.
            Text(if (request.toName.isNotBlank()) "想加「${request.toName}」为好友" else "想加你为好友", color = TextMuted, style = MaterialTheme.typography.bodySmall)
        }
        // Keyed on scope, token and request, so the action is rebuilt only when one of those
        // changes, not on every recomposition.
        val primary = remember(scope, token, request) { AcceptRequestAction(scope, token, request, msg, refresh) }
        TextButton(onClick = primary) { Text("同意") }
        val secondary = remember(scope, token, request) { DeclineRequestAction(scope, token, request, refresh, msg) }
        TextButton(onClick = secondary) { Text("拒绝") }
    }
}

/** Agrees to the request: both become friends. */
private class AcceptRequestAction(
    private val scope: CoroutineScope, private val token: String?, private val request: FriendRequest,
    private val msg: MutableState<String>, private val refresh: MutableState<Int>,
) : () -> Unit {
    /**
     * Each click starts a new coroutine, so repeated clicks send repeated responses.
     */
    override fun invoke() { scope.launch { respondRequest(token, request, true, msg, refresh) } }
}

/** Declines the request. */
private class DeclineRequestAction(
    private val scope: CoroutineScope, private val token: String?, private val request: FriendRequest,
    private val refresh: MutableState<Int>, private val msg: MutableState<String>,
) : () -> Unit {
    /**
     * Identical to the accept action except for the false flag.
     */
    override fun invoke() { scope.launch { respondRequest(token, request, false, msg, refresh) } }
}

/**
 * State is written only after respondFriend returns without throwing; for example refresh goes
 * from 3 to 4 on success and stays 3 on failure.
 */
private suspend fun respondRequest(token: String?, request: FriendRequest, accept: Boolean, msg: MutableState<String>, refresh: MutableState<Int>) {
    try {
        // A null token is sent as an empty string.
        withContext(Dispatchers.IO) { Api.respondFriend(token ?: "", request.id, accept) }
        msg.value = if (accept) "已经成为好友了" else "已拒绝"
        refresh.value++
    } catch (e: Exception) { msg.value = e.message ?: "操作失败" }
}
