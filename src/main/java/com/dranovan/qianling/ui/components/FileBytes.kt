/*
 * Runs readBytes on the IO dispatcher so callers suspend rather than block, and passes a null
 * result straight through.
 */
package com.dranovan.qianling.ui.components

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readFileBytes(ctx: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    readBytes(ctx, uri)
}
