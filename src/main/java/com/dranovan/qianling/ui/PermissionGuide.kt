/*
 * Shows a scrollable card telling the user the server can't be reached, with three steps to check
 * and three actions: retry, open this app's system settings page, or skip. Retry and skip only
 * call the caller's callbacks; the settings button builds and starts the intent itself. Labels
 * come from PermissionGuideLabels as shared lambdas.
 */
package com.dranovan.qianling.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.textMuted

/** 首次启动连不上服务器时的引导：服务器地址、免电池优化、所有文件访问。 */
@Composable
fun PermissionGuide(onRetry: () -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // With fillMaxSize and a centred arrangement, the card sits in the middle when it fits. When
    // it doesn't fit, verticalScroll lets it scroll.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        QianlingCard(Modifier.fillMaxWidth()) {
            Text("连不上服务器", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(10.dp))
            Text("1. 确认服务器已经开着，手机和它在同一个网络里；地址可以在「账号 · 服务器」里改。", color = textMuted)
            Text("2. 允许「免电池优化」，后台才不会被系统断网。", color = textMuted)
            Text("3. 允许「所有文件访问」，工作台才能读写手机里的文件。", color = textMuted)
            Spacer(Modifier.height(6.dp))
            QHint("两项授权在启动时会弹出系统页；错过了可以在系统设置里补开。")
            Spacer(Modifier.height(16.dp))
            // The buttons are full width and stacked, so retry comes first, then settings, then
            // skip.
            Button(onRetry, Modifier.fillMaxWidth(), content = PermissionGuideLabels.retryButtonLabel)
            OutlinedButton({
                // runCatching swallows any failure to start the settings activity, so a failing
                // tap does nothing visible and never crashes the guide.
                runCatching {
                    // The package URI opens the details page of this app only.
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
                    // an Activity.
                    ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }, Modifier.fillMaxWidth(), content = PermissionGuideLabels.settingsButtonLabel)
            TextButton(onDismiss, Modifier.fillMaxWidth(), content = PermissionGuideLabels.skipButtonLabel)
        }
    }
}
