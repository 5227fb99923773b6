/*
 * Reads the picked image and uploads it on the IO dispatcher, then publishes the returned user, a
 * message and a success flag through shared Compose state.
 */
package com.dranovan.qianling.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadAvatar(
    ctx: Context,
    uri: Uri,
    token: String,
    me: MutableState<User?>,
    msg: MutableState<String?>,
    ok: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    onChanged: (User) -> Unit
) {
    try {
        // null means the picked image could not be read
        val image = withContext(Dispatchers.IO) { readPickedImageData(ctx, uri) }
            ?: run { msg.value = "这张图太大或读不出来，换一张"; ok.value = false; return }
        // Runs only after the image was read; an exception thrown here lands in the catch below.
        val user = withContext(Dispatchers.IO) { profileUpdate(token, image) }
        me.value = user
        onChanged(user)
        msg.value = "头像换好了"
        ok.value = true
    } catch (e: Exception) {
        msg.value = e.message ?: "换头像失败"
        ok.value = false
    } finally {
        // Runs on every exit, including the early return for an unreadable image; this function
        // only clears busy and never sets it.
        busy.value = false
    }
}
