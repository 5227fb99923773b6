/*
 * Renders the settings card for version info and app updates, using state that the caller owns and
 * passes in as four MutableState holders. checkForUpdate and updateAndInstall run in the caller's
 * coroutine scope and receive the same holders. A check can fill pendingUpdate. Once pendingUpdate
 * is non-null, the card shows a download-and-install button in place of the check button.
 * updateBusy is set before each launch, and while it is true further taps are ignored or the
 * button is disabled.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.AppUpdate
import com.dranovan.qianling.data.ChangeLog
import com.dranovan.qianling.data.UpdateChecker
import com.dranovan.qianling.ui.components.QGhostButton
import com.dranovan.qianling.ui.components.QPrimaryButton
import com.dranovan.qianling.ui.theme.QianlingCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.SettingsAboutItem(
    context: Context,
    scope: CoroutineScope,
    updateMsg: MutableState<String>,
    updateBusy: MutableState<Boolean>,
    updateProgress: MutableState<Int>,
    pendingUpdate: MutableState<AppUpdate?>,
) {
    QianlingCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("关于与更新", style = MaterialTheme.typography.titleMedium)
            Text("当前版本 ${UpdateChecker.currentVersionName(context)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            // An empty message hides this row completely.
            if (updateMsg.value.isNotEmpty()) {
                Text(updateMsg.value, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            // 下载进度条：仅在忙碌且进度处于 1–99 之间时显示。
            if (updateBusy.value && updateProgress.value in 1..99) {
                LinearProgressIndicator(
                    progress = { updateProgress.value / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // 始终展示最新一次的更新说明，不依赖是否检测到新版本
            Text("这次更新了什么内容", style = MaterialTheme.typography.titleSmall)
            for (log in ChangeLog.latest) {
                Text("· $log", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            // Reading the value into a local gives a non-null smart cast, and the click lambda
            // keeps this exact update.
            val pending = pendingUpdate.value
            if (pending != null) {
                QPrimaryButton(
                    "下载并安装 v${pending.versionName}",
                    {
                        updateBusy.value = true
                        // Starting at 0 keeps the bar hidden, because it shows only for 1 to 99,
                        // until a real progress value is written.
                        updateProgress.value = 0
                        updateMsg.value = "开始下载…"
                        scope.launch {
                            updateAndInstall(context, pending, updateProgress, updateMsg, updateBusy)
                        }
                    },
                    disabled = updateBusy.value,
                )
            } else {
                QGhostButton("检查更新", {
                    // This button is not given a disabled flag, so this guard stops a second check
                    // from starting while one is busy.
                    if (updateBusy.value) return@QGhostButton
                    updateBusy.value = true
                    updateMsg.value = "检查中…"
                    scope.launch { checkForUpdate(context, pendingUpdate, updateMsg, updateBusy) }
                })
            }
        }
    }
}
