package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Probes the model service's /models endpoint with the entered key and reports the outcome.
suspend fun testModelConnection(
    modelBase: MutableState<String>,
    modelKey: MutableState<String>,
    modelMsg: MutableState<String>,
    modelBusy: MutableState<Boolean>
) {
    // Blocking I/O runs off the main thread; any exception, such as a timeout or malformed
    // address, becomes null and is reported as unreachable.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL("${normalize(modelBase.value)}/models").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer ${modelKey.value.trim()}")
            }
            val code = conn.responseCode
            // errorStream is null for success codes; error bodies are cut to 160 characters to
            // keep the message short.
            val detail = conn.errorStream?.bufferedReader()?.use { it.readText().take(160) }
            conn.disconnect()
            code to detail
        }.getOrNull()
    }
    modelMsg.value =
        when {
            result == null -> "网络不通：连不上 ${normalize(modelBase.value)}"
            result.first in 200..299 -> "模型服务连得上"
            result.first == 401 -> "密钥不对（HTTP 401）：检查填的是不是这家的 key、有没有多空格"
            result.first == 403 -> "这个密钥没权限（HTTP 403）"
            result.first == 404 -> "地址不对，或者这家没有 /models 接口（HTTP 404）——换「自定义」手填，只影响这个测试按钮"
            result.first == 429 -> "被限流了（HTTP 429），等一会儿再试"
            else -> "连不上（HTTP ${result.first}）${result.second?.let { "：$it" } ?: ""}"
        }
    // Also reached after caught failures, so the busy flag clears either way.
    modelBusy.value = false
}

// 地址去掉首尾空白和末尾的 /，好接 /models。
private fun normalize(base: String): String = base.trim().trimEnd('/')
