/*
 * Runs readBytes on the IO dispatcher, the same read used for generic files.
 */
package com.dranovan.qianling.ui.components

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readVideoBytes(ctx: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    readBytes(ctx, uri)
}
