/*
 * Downloads an update off the main thread and then starts its install, reporting progress and
 * status through Compose state and resetting updating whatever the outcome.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.AppUpdate
import com.dranovan.qianling.data.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installUpdate(
    ctx: Context,
    up: AppUpdate,
    updatePct: MutableState<Int>,
    updateMsg: MutableState<String>,
    pendingUpdate: MutableState<AppUpdate?>,
    updating: MutableState<Boolean>
) {
    try {
        // Each progress value that download reports is written to updatePct.
        val file = withContext(Dispatchers.IO) { UpdateChecker.download(ctx, up) { updatePct.value = it } }
        updateMsg.value = "下载好了，正在拉起安装…"
        UpdateChecker.install(ctx, file)
        // Reached only if install returns normally, so a failure leaves pendingUpdate set.
        pendingUpdate.value = null
    } catch (e: Exception) {
        updateMsg.value = "更新失败：" + (e.message ?: "未知错误")
    } finally { updating.value = false }
}
