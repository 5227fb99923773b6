/*
 * Downloads an image over HTTP on the IO dispatcher and decodes it into a Bitmap. Any exception is
 * turned into a null result instead of being thrown.
 */
package com.dranovan.qianling.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadChatImage(path: String): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val connection = (URL(absoluteUrl(path)).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 8 s to connect and 20 s per read.
            connectTimeout = 8000
            readTimeout = 20000
            instanceFollowRedirects = true
        }
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}
