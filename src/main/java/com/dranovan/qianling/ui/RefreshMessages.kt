package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshMessages(token: String, refresh: MutableState<Int>) {
    // Failures are ignored; the list is refreshed either way.
    runCatching { withContext(Dispatchers.IO) { markFeedbackRead(token) } }
    // Incrementing always changes the value, so readers of refresh see every call.
    refresh.value = refresh.value + 1
}
