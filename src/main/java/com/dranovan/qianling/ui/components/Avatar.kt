/*
 * Turns an avatar string into a round picture, and turns a picked image into such a string.
 * AvatarImage first tries decodeAvatar synchronously. Only for a non-blank string that is not a
 * data URL does it fetch the image on the IO dispatcher and put the bitmap into remembered state,
 * which redraws the circle. readAvatarData produces the data-URL form that decodeAvatar reads
 * back.
 */
package com.dranovan.qianling.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.readImageDataUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 头像字符串是 data:…;base64, 图时解成位图，否则 null。 */
fun decodeAvatar(avatar: String): Bitmap? {
    if (!avatar.startsWith("data:")) return null
    return runCatching {
        // Only the text after the first comma is Base64; the header before it is dropped. Bad
        // Base64 throws, and runCatching turns that into null, as it does for bytes BitmapFactory
        // cannot read.
        val bytes = Base64.decode(avatar.substringAfter(","), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

/** 圆形头像：data URL 直接解码，网址（相对路径走 Api.base）下载，都没有时显示 fallback 表情。 */
@Composable
fun AvatarImage(avatar: String, size: Dp, fallback: String = "🐟") {
    // Keyed on avatar, so a new string starts from its own decode instead of keeping the old
    // bitmap.
    val bmp = remember(avatar) { mutableStateOf(decodeAvatar(avatar)) }
    LaunchedEffect(avatar) {
        // No download when decoding already worked, when there is nothing to load, or when a data
        // URL failed to decode, since fetching it would not help.
        if (bmp.value != null || avatar.isBlank() || avatar.startsWith("data:")) return@LaunchedEffect
        bmp.value = withContext(Dispatchers.IO) {
            runCatching {
                // Any string not starting with http is a path on Api.base; trimming the base's
                // trailing slash means a base ending in '/' and a path '/a.png' join with one
                // slash.
                val full = if (avatar.startsWith("http")) avatar else Api.base.trimEnd('/') + avatar
                val conn = java.net.URL(full).openConnection(java.net.Proxy.NO_PROXY) as java.net.HttpURLConnection
                // Connect waits up to 8 s and reading up to 15 s; on a timeout or any other
                // failure the result is null and the fallback stays.
                conn.connectTimeout = 8000; conn.readTimeout = 15000
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
    }
    Box(Modifier.size(size).clip(CircleShape).background(Color(0xFFCFEFFF)), contentAlignment = Alignment.Center) {
        val cur = bmp.value
        if (cur != null) Image(cur.asImageBitmap(), null, Modifier.size(size), contentScale = ContentScale.Crop)
        else Text(fallback, fontSize = (size.value * 0.5f).sp)
    }
}

/** 读选中的图片成头像 data URL（长边 160 px 的 JPEG，见 readImageDataUrl）；读不出来就抛错。 */
fun readAvatarData(ctx: Context, uri: Uri): String =
    readImageDataUrl(ctx, uri) ?: throw IllegalArgumentException("这张图太大或读不出来，换一张")
