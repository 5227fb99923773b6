package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMain
import com.dranovan.qianling.ui.theme.textMuted
import com.dranovan.qianling.workbench.BrainRunner
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

private fun buildWorkbenchConfig(brain: BrainRunner): JSONObject {
    // "fishId" is put first, so a plugin key of the same name replaces it; non-object plugin
    // values are skipped.
    val figures = JSONObject().put("fishId", "workbench")
    runCatching {
        // If loading throws, entries already copied stay and the rest are lost.
        val plugins = brain.loadPluginConfig()
        val keys = plugins.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            plugins.optJSONObject(k)?.let { figures.put(k, it) }
        }
    }
    return figures
}

/**
 * A missing file or any parse failure yields an empty list; non-object entries are skipped.
 */
private fun loadHistory(ctx: Context): List<WbMsg> = runCatching {
    val f = File(ctx.filesDir, "workbench-history.json")
    if (!f.isFile) return@runCatching emptyList()
    val arr = JSONArray(f.readText())
    (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val tools = mutableListOf<String>()
        val ta = o.optJSONArray("tools")
        if (ta != null) for (j in 0 until ta.length()) tools.add(ta.optString(j))
        // A saved "stream" kind is read back as "text", the seventh argument is always false, and
        // a blank media string becomes null, matching saveHistory writing null as "".
        WbMsg(
            o.optBoolean("mine"), o.optString("text"), tools, o.optBoolean("failed"),
            o.optString("kind", "text").let { if (it == "stream") "text" else it },
            o.optString("toolName"),
            false,
            o.optString("media").ifBlank { null },
            o.optString("fileName"),
        )
    }
}.getOrDefault(emptyList())

private fun saveHistory(ctx: Context, msgs: List<WbMsg>) {
    runCatching {
        val arr = JSONArray()
        // Only the newest 120 messages are written, so older history is dropped on each save.
        for (m in msgs.takeLast(120))
            arr.put(JSONObject().put("mine", m.mine).put("text", m.text).put("failed", m.failed)
                .put("kind", m.kind).put("toolName", m.toolName)
                .put("media", m.media ?: "").put("fileName", m.fileName)
                .put("tools", JSONArray(m.tools)))
        // Replaces the whole file; any failure here is swallowed without notice.
        File(ctx.filesDir, "workbench-history.json").writeText(arr.toString())
    }
}

/** 流式中的回复气泡（AI 在写）。 */
@Composable
private fun StreamingBubble(text: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        AvatarImage(assetName = "", size = 38.dp, fallback = "🛠")
        Spacer(Modifier.width(8.dp))
        Column(
            Modifier.widthIn(max = 280.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Text("工作台 · 正在写", color = textMuted, fontSize = 11.sp)
            Spacer(Modifier.height(3.dp))
            // Blank text shows an ellipsis so the bubble never renders empty.
            Box(
                Modifier.clip(RoundedCornerShape(4.dp, 16.dp, 16.dp, 16.dp)).background(panelHigh)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) { Text(if (text.isBlank()) "…" else text, color = textMain, fontSize = 15.sp, lineHeight = 22.sp) }
        }
    }
}
