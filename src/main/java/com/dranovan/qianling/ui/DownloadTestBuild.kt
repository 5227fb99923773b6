package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.TestBuild
import com.dranovan.qianling.data.UpdateChecker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Downloads the test build [b] through [UpdateChecker.downloadTest],
 * posting each progress value into [installPct] from this scope.
 */
suspend fun CoroutineScope.downloadTestBuild(
    ctx: Context, token: String, b: TestBuild, installPct: MutableState<Int>
): File = UpdateChecker.downloadTest(ctx, token, b) { p -> launch { installPct.value = p } }
