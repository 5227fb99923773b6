/*
 * Loads a remote image for display in a composable. A state keyed on the url holds the decoded
 * bitmap, and an effect keyed on the same url fetches and decodes it on the IO dispatcher. The UI
 * shows either the fitted image or a tinted placeholder box of the same width.
 */
package com.dranovan.qianling.ui.components

import com.dranovan.qianling.data.Api

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 加载远程图片（相对路径走 Api.base 前缀）；点击时回调完整位图 */
@Composable
fun RemoteImage(url: String, height: Dp = 150.dp, onClick: ((android.graphics.Bitmap) -> Unit)? = null) {
    // Keying on url resets the bitmap to null when the url changes, so the placeholder shows until
    // the new fetch finishes.
    val bmp = remember(url) { mutableStateOf<android.graphics.Bitmap?>(null) }
    LaunchedEffect(url) {
        bmp.value = withContext(Dispatchers.IO) {
            // Any failure, such as a bad url, a timeout or an undecodable body, yields null and
            // keeps the placeholder.
            runCatching {
                val full = if (url.startsWith("http")) url else Api.base.trimEnd('/') + url
                // This bypasses any system proxy. Timeouts are in milliseconds.
                val conn = (java.net.URL(full).openConnection(java.net.Proxy.NO_PROXY) as java.net.HttpURLConnection)
                    .apply { connectTimeout = 8000; readTimeout = 15000 }
                conn.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
    }
    val cur = bmp.value
    // Before the bitmap loads, clicks do nothing because cur is null.
    val click = if (onClick != null) Modifier.clickable { cur?.let(onClick) } else Modifier
    if (cur != null) {
        // 宽度占 60%，高度不超过 height；占位同宽
        Image(
            bitmap = cur.asImageBitmap(), contentDescription = null,
            modifier = Modifier.fillMaxWidth(0.6f).heightIn(max = height)
                .clip(RoundedCornerShape(14.dp)).background(Color(0x08000000)).then(click),
            contentScale = ContentScale.Fit,
        )
    } else {
        // The 70dp minimum keeps the placeholder visible before the image size is known.
        Box(Modifier.fillMaxWidth(0.6f).heightIn(min = 70.dp, max = height).clip(RoundedCornerShape(14.dp))
            .background(Color(0x14000000)).then(click))
    }
}
