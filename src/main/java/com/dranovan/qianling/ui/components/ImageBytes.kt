/*
 * Runs readChatImage on the IO dispatcher and returns its bytes, or its null, unchanged to the
 * suspended caller.
 */
package com.dranovan.qianling.ui.components

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readImageBytes(ctx: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    readChatImage(ctx, uri)
}
