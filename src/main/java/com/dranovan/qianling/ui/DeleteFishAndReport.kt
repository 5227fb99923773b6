/*
 * Deletes a fish on the IO dispatcher, calls onDeleted on success or writes the error into msg,
 * then clears busy.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.FishItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteFishAndReport(
    token: String,
    fish: FishItem,
    onDeleted: () -> Unit,
    msg: MutableState<String>,
    busy: MutableState<Boolean>
) {
    runCatching { withContext(Dispatchers.IO) { deleteFishRequest(token, fish) } }
        .onSuccess { onDeleted() }
        .onFailure { msg.value = "删不掉：${it.message.orEmpty()}" }
    // Runs after either outcome, since runCatching catches the failure.
    busy.value = false
}
