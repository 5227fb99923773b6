package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.AppUpdate
import com.dranovan.qianling.data.UpdateChecker
import java.io.File

/** 下载更新文件，上报进度。 */
internal suspend fun downloadUpdateFile(
    ctx: Context,
    pending: AppUpdate,
    updateProgress: MutableState<Int>,
): File = UpdateChecker.download(ctx, pending) { pct -> updateProgress.value = pct }
