/*
 * Reads the picked file on the IO dispatcher, imports its JSON and reports the result through msg.
 * Only an import with a positive count reloads items from TalkPluginStore.
 */
package com.dranovan.qianling.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.TalkPlugin
import com.dranovan.qianling.data.TalkPluginStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 从选中的文件读出插件 JSON 并导入，结果写进 msg。 */
internal suspend fun importPluginFile(
    ctx: Context, uri: Uri,
    msg: MutableState<String>, items: MutableState<List<TalkPlugin>>,
) {
    val json = withContext(Dispatchers.IO) { readPluginText(ctx, uri) }
    // Blank text stops here, so importPlugins never gets empty input.
    if (json.isBlank()) { msg.value = "这个文件读不出内容"; return }
    val n = importPlugins(ctx, json)
    // A count of zero or less gives the format message and leaves items unchanged.
    if (n > 0) { msg.value = "导入了 $n 条插件"; reloadPlugins(ctx, items) }
    else msg.value = "没认出插件格式：要插件集导出的 JSON"
}

/** 从插件仓库重读列表。 */
internal fun reloadPlugins(ctx: Context, items: MutableState<List<TalkPlugin>>) {
    items.value = TalkPluginStore.list(ctx)
}
