/*
 * Checks for a newer build: fetches update info on the IO dispatcher, compares its version code
 * with the installed one, and reports the result through the caller's Compose states.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.AppUpdate
import com.dranovan.qianling.data.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 检查更新：比较远端版本号与当前版本号。 */
internal suspend fun checkForUpdate(
    ctx: Context,
    pendingUpdate: MutableState<AppUpdate?>,
    updateMsg: MutableState<String>,
    updateBusy: MutableState<Boolean>,
) {
    try {
        val info = withContext(Dispatchers.IO) { fetchUpdateInfo() }
        val cur = UpdateChecker.currentVersionCode(ctx)
        if (info.versionCode > cur) {
            pendingUpdate.value = info
            updateMsg.value = "发现新版本 v${info.versionName}（${info.size / 1048576} MB）"
        } else {
            // An equal or lower remote version code leaves pendingUpdate unchanged.
            updateMsg.value = "已经是最新版本"
        }
    } catch (e: Exception) {
        updateMsg.value = e.message ?: "检查失败"
    } finally {
        // This runs on success and failure alike, so the busy flag is always cleared.
        updateBusy.value = false
    }
}
