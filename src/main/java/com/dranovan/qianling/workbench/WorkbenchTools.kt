/*
 * Carries out model tool calls on the phone. specs describes each tool as a function, and run
 * dispatches on the same names, reads arguments trimmed and returns text for the model. The file
 * tools map prompt-style paths through resolve. The memory tools share one JSON array file under
 * the brain's data directory. The plugin tools write into BrainRunner.plugins, and web_search is
 * handed to the running brain.
 */
package com.dranovan.qianling.workbench

import android.content.Context
import android.os.Environment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** 工作台的工具：系统提示词里点名的那几样，在手机上真做（文件、记忆、插件）。 */
object WorkbenchTools {
    /**
     * Every parameter is typed string and listed as required; for install_plugin, both name and
     * code are required.
     */
    private fun spec(name: String, desc: String, vararg params: Pair<String, String>): JSONObject {
        val props = JSONObject()
        params.forEach { (k, d) -> props.put(k, JSONObject().put("type", "string").put("description", d)) }
        return JSONObject().put("type", "function").put("function", JSONObject().put("name", name)
            .put("description", desc).put("parameters", JSONObject().put("type", "object")
                .put("properties", props).put("required", JSONArray(params.map { it.first }))))
    }

    /** OpenAI 式工具说明。 */
    fun specs(): JSONArray = JSONArray()
        .put(spec("list_dir", "列出目录里的文件", "path" to "目录路径，如 /sdcard/Download"))
        .put(spec("read_file", "读文本文件", "path" to "文件路径"))
        .put(spec("web_search", "上网搜", "query" to "搜什么"))
        .put(spec("web_fetch", "取一个网页的文字", "url" to "网址"))
        .put(spec("memory_write", "记下一件要记住的事", "text" to "要记的话"))
        .put(spec("memory_search", "在记下的事里找", "query" to "关键词"))
        .put(spec("install_plugin", "装一个 .mjs 插件到手机脑子", "name" to "文件名，以 .mjs 结尾", "code" to "完整 JS 代码"))
        .put(spec("remove_plugin", "删掉一个插件", "name" to "插件文件名"))

    /** 提示词里的路径落到手机上：/sdcard → 外部存储，/opt/brain → 大脑目录，/root → 大脑的 root。 */
    private fun resolve(brain: BrainRunner, path: String): File = when {
        // Only the prefix is stripped, so /sdcard/Download becomes Download under external
        // storage. Paths with none of these prefixes are used as given.
        path.startsWith("/sdcard") -> File(Environment.getExternalStorageDirectory(), path.removePrefix("/sdcard"))
        path.startsWith("/opt/brain") -> File(brain.home, path.removePrefix("/opt/brain"))
        path.startsWith("/root") -> File(File(brain.home, "root"), path.removePrefix("/root"))
        else -> File(path)
    }

    private fun memoryFile(ctx: Context) = File(ctx.filesDir, "brain/data/memory.json")

    private fun memories(ctx: Context): JSONArray =
        runCatching { JSONArray(memoryFile(ctx).readText()) }.getOrDefault(JSONArray())

    /** 最近记下的 n 件事，一行一件；没有就空串。 */
    fun memoryTop(ctx: Context, n: Int): String {
        val arr = memories(ctx)
        // The range covers the last n entries, or all of them if there are fewer. With 5 entries
        // and n = 3 it takes indexes 2 to 4, oldest first.
        return (maxOf(0, arr.length() - n) until arr.length()).joinToString("\n") { "- " + arr.optJSONObject(it)?.optString("text") }
    }

    /** 跑一个工具，回给模型的文字结果。 */
    fun run(ctx: Context, token: String, brain: BrainRunner, name: String, args: JSONObject, onOpenPage: (String) -> Unit): String {
        fun arg(k: String) = args.optString(k).trim()
        return when (name) {
            "list_dir" -> {
                val d = resolve(brain, arg("path"))
                // listFiles returns null for a missing path or a plain file, which ends the tool
                // early with the error text.
                val list = d.listFiles() ?: return "列不出来：${arg("path")} 不是目录"
                if (list.isEmpty()) "（空目录）" else list.sortedBy { it.name }
                    .joinToString("\n") { if (it.isDirectory) it.name + "/" else "${it.name}  ${it.length()}B" }
            }
            "read_file" -> {
                val f = resolve(brain, arg("path"))
                // Directories also fail isFile. Text past 20,000 characters is cut off.
                if (!f.isFile) "读不了：${arg("path")} 不存在" else f.readText().take(20_000)
            }
            "web_search" -> {
                val r = brain.tool("web_search", JSONObject().put("query", arg("query")))
                val items = r.optJSONArray("results") ?: JSONArray()
                if (items.length() == 0) "没搜到：${arg("query")}" else (0 until items.length()).joinToString("\n") {
                    val o = items.getJSONObject(it); "${o.optString("title")} ${o.optString("url")}\n${o.optString("snippet")}"
                }
            }
            "web_fetch" -> {
                val c = URL(arg("url")).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 10_000; c.readTimeout = 20_000
                    val html = c.inputStream.bufferedReader().use { it.readText() }
                    // Script and style blocks go first, content included, then all other tags,
                    // then runs of whitespace become one space. The result is capped at 8,000
                    // characters.
                    html.replace(Regex("(?s)<(script|style)[^>]*>.*?</\\1>"), " ").replace(Regex("<[^>]+>"), " ")
                        .replace(Regex("\\s+"), " ").trim().take(8_000)
                } finally { c.disconnect() }
            }
            "memory_write" -> {
                // Each write appends the text with a millisecond timestamp and rewrites the whole
                // file.
                val arr = memories(ctx).put(JSONObject().put("text", arg("text")).put("at", System.currentTimeMillis()))
                memoryFile(ctx).apply { parentFile?.mkdirs() }.writeText(arr.toString())
                "记住了：${arg("text")}"
            }
            "memory_search" -> {
                val arr = memories(ctx)
                val words = arg("query").split(Regex("\\s+")).filter { it.isNotEmpty() }
                val hits = (0 until arr.length()).map { arr.getJSONObject(it).optString("text") }
                    .filter { t -> words.isEmpty() || words.any { t.contains(it, true) } }
                if (hits.isEmpty()) "没记过：${arg("query")}" else hits.joinToString("\n") { "- $it" }
            }
            "install_plugin" -> {
                val n = arg("name")
                // The name must end in .mjs, have no slash and not start with a dot, so the file
                // lands directly in the plugins directory.
                if (!n.endsWith(".mjs") || n.contains('/') || n.startsWith(".")) return "装不了：插件名要以 .mjs 结尾，不能带路径"
                if (args.optString("code").isBlank()) return "装不了：没有代码"
                brain.plugins.mkdirs()
                // code is not trimmed, so the script is written exactly as given.
                File(brain.plugins, n).writeText(args.optString("code"))
                "装好了 $n（${brain.plugins.path}），下次执行时生效"
            }
            "remove_plugin" -> {
                val n = arg("name")
                // A slash in the name, or a name that is not an existing file, gives the not-found
                // text and nothing is deleted.
                if (n.contains('/') || !File(brain.plugins, n).isFile) "没有这个插件：$n"
                else { brain.deletePluginFile(n); "删了 $n" }
            }
            else -> "没有这个工具：$name"
        }
    }
}
