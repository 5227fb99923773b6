/*
 * Reads a picked image on the IO dispatcher and stores the result in avatar, or an error text in
 * msg.
 */
package com.dranovan.qianling.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyPickedAvatar(
    ctx: Context,
    uri: Uri,
    avatar: MutableState<String>,
    msg: MutableState<String>
) {
    val data = withContext(Dispatchers.IO) { readPickedImageData(ctx, uri) }
    // Null keeps the old avatar.
    if (data != null) avatar.value = data else msg.value = "这张图读不出来"
}
