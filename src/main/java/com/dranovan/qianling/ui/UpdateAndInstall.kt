/*
 * Downloads the pending update on the IO dispatcher while reporting progress, then passes the file
 * to the system installer. Any exception becomes the message, and the busy flag is cleared either
 * way.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.AppUpdate
import com.dranovan.qianling.data.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 下载新版并拉起系统安装器。 */
internal suspend fun updateAndInstall(
    ctx: Context,
    pending: AppUpdate,
    updateProgress: MutableState<Int>,
    updateMsg: MutableState<String>,
    updateBusy: MutableState<Boolean>,
) {
    try {
        val file = withContext(Dispatchers.IO) { downloadUpdateFile(ctx, pending, updateProgress) }
        updateMsg.value = "下载好了，在系统弹窗里点「安装」"
        UpdateChecker.install(ctx, file)
    } catch (e: Exception) {
        // Exceptions from the download and from the install call both end up here.
        updateMsg.value = e.message ?: "下载失败"
    } finally {
        updateBusy.value = false
    }
}
