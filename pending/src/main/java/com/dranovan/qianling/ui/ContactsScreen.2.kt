package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ChatCache
import com.dranovan.qianling.data.ChatMsg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// State accessors and setters used by the contact chat screen, and the loader that fills
// the chat message list from cache or network.
fun contactChatScreenLambda94(state: MutableState<List<ChatMsg>>): List<ChatMsg> {
    return state.value
}

private fun contactChatScreenLambda97(state: MutableState<String>): String {
    return state.value
}

private fun contactChatScreenLambda100(state: MutableState<String>): String {
    return state.value
}

private fun contactChatScreenLambda103(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun contactChatScreenLambda104(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun contactChatScreenLambda106(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun contactChatScreenLambda107(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun contactChatScreenLambda109(state: MutableState<String>): String {
    return state.value
}

private fun contactChatScreenLambda112(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun contactChatScreenLambda113(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun contactChatScreenLambda115(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun contactChatScreenLambda116(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun contactChatScreenLambda118(state: MutableState<String>): String {
    return state.value
}

private fun contactChatScreenLambda121(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun contactChatScreenLambda122(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun contactChatScreenLambda125(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun contactChatScreenLambda126(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun contactChatScreenLambda128(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun contactChatScreenLambda129(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

suspend fun contactChatScreenLoad(
    state: MutableState<List<ChatMsg>>,
    context: Context,
    prefKey: String,
    peerId: String?,
    token: String,
    groupId: String?,
    state1: MutableState<String>
) {
    // The cache is read only while the list is empty, so messages already on screen are not
    // replaced by older cached ones before the network reply arrives.
    if (contactChatScreenLambda94(state).isEmpty()) {
        contactChatScreenLambda95(
            state,
            withContext(Dispatchers.IO) { ChatCache.load(context, prefKey) }
        )
    }
    // Any exception from the request, including the one thrown when peerId and groupId are both
    // null, ends up in onFailure instead of escaping the loader.
    val result: Result<List<ChatMsg>> = runCatching {
        withContext(Dispatchers.IO) {
            // A non-null peerId selects direct messages even if groupId is also set.
            if (peerId != null) {
                Api.dmMessages(token, peerId)
            } else {
                Api.groupMessages(token, groupId!!)
            }
        }
    }
    result.onSuccess {
        contactChatScreenLambda95(state, it)
        // Saving the fetched list under prefKey gives the next load an empty-list start from this
        // reply.
        ChatCache.save(context, prefKey, it)
        contactChatScreenLambda101(state1, "")
    }.onFailure {
        // The fixed text stands in when the exception has no message.
        contactChatScreenLambda101(state1, it.message ?: "消息加载失败")
    }
}
