package com.dranovan.qianling.ui

import android.content.Context
import android.net.Uri

import com.dranovan.qianling.ui.components.readAvatarData

/**
 * 读用户选中的图片并转成头像数据，实际处理在 readAvatarData。
 */
suspend fun profileAvatarData(
    ctx: Context,
    uri: Uri,
): String = readAvatarData(ctx, uri)
