/*
 * Lets the user edit, save, reset and test the address of the app's own backend. The address, busy
 * flag and message live in states owned by the caller, and this card reads and writes them through
 * delegates. Save and reset write both the stored preference and Api.base, so the new address
 * applies at once. Test sets busy, then testApiConnection probes the health path off the main
 * thread, reports into the message and clears busy.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.NetProbe
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QPrimaryButton
import com.dranovan.qianling.ui.theme.QianlingCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 千灵服务器地址配置。
 * 让用户手动填千灵后端地址，保存后同时改 Api.base 立即生效。
 */
@Composable
internal fun LazyItemScope.ServerAddressItem(
    scope: CoroutineScope,
    apiBaseState: MutableState<String>,
    ctx: Context,
    apiBusyState: MutableState<Boolean>,
    apiMsgState: MutableState<String>
) {
    // Address and message are delegated as var so assignments write straight into the caller's
    // state. Busy is only read here, and the test button sets it through the state itself.
    var apiBase by apiBaseState
    val apiBusy by apiBusyState
    var apiMsg by apiMsgState

    // 千灵服务器 地址配置
    QianlingCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("千灵服务器（App 自己连的）", style = MaterialTheme.typography.titleSmall)
            QField(apiBase, { apiBase = it }, "地址（如 https://app-server.example）")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The fourth argument is the busy flag, tying this button to the same running test
                // as the other two.
                QPrimaryButton("保存", {
                    Prefs.saveApiBase(ctx, apiBase.trim().trimEnd('/'))
                    // The same normalisation as the stored value, so the live base and the
                    // preference match.
                    Api.base = apiBase.trim().trimEnd('/')
                    apiMsg = "保存好了，回上一页再进来看看"
                }, Modifier.weight(1f), apiBusy)
                // Reset writes the default to the field, the preference and the live base
                // together, so all three match.
                OutlinedButton(onClick = {
                    apiBase = "https://app-server.example"
                    Prefs.saveApiBase(ctx, apiBase)
                    Api.base = apiBase
                    apiMsg = "已恢复默认地址"
                }, modifier = Modifier.weight(1f), enabled = !apiBusy) { Text("恢复默认") }
            }
            // Busy is set before the coroutine starts, so all three buttons disable on the next
            // recomposition and a second test cannot start while one runs.
            OutlinedButton(onClick = {
                apiBusyState.value = true
                scope.launch { testApiConnection(apiBaseState, apiMsgState, apiBusyState) }
            }, modifier = Modifier.fillMaxWidth(), enabled = !apiBusy) { Text("测试连接") }
            // Empty means there is nothing to report, so no hint is shown.
            if (apiMsg.isNotEmpty()) QHint(apiMsg)
            QHint("改了要重新登录一次；社区、好友、工作台都走这个地址")
        }
    }
}

/** 测试填的地址能不能连上（GET /api/health），结果写进 apiMsg，最后清掉忙碌。 */
internal suspend fun testApiConnection(apiBase: MutableState<String>, apiMsg: MutableState<String>, apiBusy: MutableState<Boolean>) {
    // Trimmed the same way as Save, so the address tested is exactly the one Save would store.
    val base = apiBase.value.trim().trimEnd('/')
    // The probe runs on the IO dispatcher, which keeps the blocking HTTP call off the main thread.
    val probe = withContext(Dispatchers.IO) { NetProbe.http("$base/api/health", 3000) }
    // On success the message shows the normalised address; otherwise it shows the probe's detail
    // text.
    apiMsg.value = if (probe.ok) "连得上：$base" else "连不上：${probe.detail}"
    // Busy is cleared only after the message is written, so the buttons re-enable together with
    // the result.
    apiBusy.value = false
}
