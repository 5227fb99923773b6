package com.dranovan.qianling.ui

import android.content.Context
import android.net.Uri
import com.dranovan.qianling.ui.components.readAvatarData

/**
 * Null means unreadable; the caller then keeps the old avatar.
 */
fun readPickedImageData(ctx: Context, uri: Uri): String? = runCatching { readAvatarData(ctx, uri) }.getOrNull()
