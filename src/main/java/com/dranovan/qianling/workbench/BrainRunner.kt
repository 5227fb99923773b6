/*
 * Runs a local node process and talks to it over HTTP. start must succeed before any request. It
 * downloads the runtime files the server manifest lists, launches node with the plugin and data
 * directories, and reads the port from the first output line. Only then does it record proc and
 * port, which isRunning checks. Requests go through open, which refuses when the process is not
 * running, and call, which parses the whole body as JSON; the stream variant reads one JSON object
 * per line. Plugin files and plugin-config.json are handled on disk directly. The companion keeps
 * one instance per application context.
 */
package com.dranovan.qianling.workbench

import android.content.Context
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.Prefs
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 手机脑子：本机跑的大脑进程（运行 .mjs 插件，按请求里的 apiUrl / apiKey / model 转发模型调用）。
 * 运行时按服务器的 workbench manifest 下到 filesDir/brain/runtime，用 node 起在 127.0.0.1 的随机端口；
 * 插件放 filesDir/brain/plugins，插件设置和记忆放 filesDir/brain/data。
 */
class BrainRunner(ctx: Context, private val token: () -> String?) {
    /**
     * Falls back to ctx when applicationContext is null; get compares this value by identity.
     */
    private val app: Context = ctx.applicationContext ?: ctx
    val home = File(app.filesDir, "brain")
    val plugins = File(home, "plugins")
    val data = File(home, "data")
    /**
     * proc and port are set together only after the port line parses, and stop clears both;
     * isRunning needs both.
     */
    private var proc: Process? = null
    private var port = 0

    val isRunning: Boolean get() = proc?.isAlive == true && port > 0

    /** 插件目录里的 .mjs 文件名，按名字排。 */
    fun pluginFiles(): List<String> =
        plugins.listFiles { f -> f.isFile && f.name.endsWith(".mjs") }?.map { it.name }?.sorted() ?: emptyList()

    /** 拉起大脑；已经在跑就直接回状态。 */
    @Synchronized
    fun start(): JSONObject {
        // A repeat call returns the current port without downloading again. @Synchronized stops
        // two callers from each starting a process.
        if (isRunning) return JSONObject().put("ok", true).put("port", port)
        plugins.mkdirs(); data.mkdirs()
        val manifest = Api.workbenchManifest()
        val dir = File(home, "runtime").apply { mkdirs() }
        val files = manifest.optJSONArray("files") ?: JSONArray()
        // Every start downloads each file again, overwriting the old copy, and creates parent
        // directories for nested paths first.
        for (i in 0 until files.length()) {
            val f = files.getJSONObject(i)
            val out = File(dir, f.getString("path"))
            out.parentFile?.mkdirs()
            (URL(Api.base.trimEnd('/') + f.getString("url")).openConnection(Proxy.NO_PROXY) as HttpURLConnection)
                .run { try { inputStream.use { s -> out.outputStream().use { s.copyTo(it) } } } finally { disconnect() } }
        }
        // Errors are merged into stdout, so the first line read below may be an error message; it
        // then shows in the thrown text.
        val pb = ProcessBuilder("node", File(dir, manifest.optString("main", "brain.mjs")).path,
            "--plugins", plugins.path, "--data", data.path).redirectErrorStream(true)
        pb.environment()["QIANLING_TOKEN"] = token().orEmpty()
        val p = pb.start()
        // 第一行是大脑报的端口：{"port": N}
        val first = p.inputStream.bufferedReader().readLine()
        // A first line that is null, is not JSON, or has no positive port gives 0.
        port = runCatching { JSONObject(first).optInt("port") }.getOrDefault(0)
        if (port <= 0) { p.destroy(); throw RuntimeException("手机脑子没起来：${first ?: "?"}") }
        proc = p
        // The hook captures p, not the field, so it still destroys this process when the JVM
        // exits.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        return JSONObject().put("ok", true).put("port", port).put("version", manifest.optString("version"))
    }

    fun stop() { proc?.destroy(); proc = null; port = 0 }

    /** 各插件的 meta（key = 文件名去掉 .mjs），大脑在跑才有。 */
    suspend fun pluginsMeta(): JSONArray = withContext(Dispatchers.IO) {
        call("GET", "/plugins", null).optJSONArray("plugins") ?: JSONArray()
    }

    fun readPluginFile(name: String): String = File(plugins, name).readText()

    fun deletePluginFile(name: String): Boolean = File(plugins, name).delete()

    private val configFile get() = File(data, "plugin-config.json")

    /** 全部插件设置：{ 插件 key: { 字段: 值 } }。 */
    fun loadPluginConfig(): JSONObject =
        runCatching { JSONObject(configFile.readText()) }.getOrDefault(JSONObject())

    fun savePluginConfig(key: String, config: JSONObject) {
        // The whole file is read, changed and rewritten. Other plugins' keys are kept and this key
        // is replaced; an unreadable file starts from an empty object.
        val all = loadPluginConfig().put(key, config)
        data.mkdirs()
        configFile.writeText(all.toString())
    }

    /** 一次整段回复：{ok, text, toolCalls:[{id,name,args}], usage, rawMessage} 或 {ok:false, error}。 */
    suspend fun requestReply(payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        call("POST", "/reply", payload)
    }

    /** 流式回复：推理片段给 onReasoning，正文片段给 onPiece，最后回整段结果（同 requestReply）。 */
    suspend fun requestReplyStream(
        payload: JSONObject,
        onReasoning: suspend (String) -> Unit = {},
        onPiece: suspend (String) -> Unit,
    ): JSONObject {
        val conn = open("POST", "/reply/stream", payload)
        try {
            var end: JSONObject? = null
            // Only the blocking reads move to the IO dispatcher. The callbacks run in the caller's
            // context.
            val lines = withContext(Dispatchers.IO) { conn.inputStream.bufferedReader(Charsets.UTF_8) }
            while (true) {
                val line = withContext(Dispatchers.IO) { lines.readLine() } ?: break
                if (line.isBlank()) continue
                // Each non-blank line is one JSON object typed by t. Unknown types are ignored,
                // and a later end replaces an earlier one.
                val o = JSONObject(line)
                when (o.optString("t")) {
                    "r" -> onReasoning(o.optString("s"))
                    "d" -> onPiece(o.optString("s"))
                    "end" -> end = o.optJSONObject("reply")
                }
            }
            // Reaching end of stream without an end message counts as a failure.
            return end ?: throw RuntimeException("流断了")
        } finally { conn.disconnect() }
    }

    /** 不带工具的小结（maxTokens 500），模型设置取 Prefs。 */
    suspend fun requestSummary(messages: JSONArray, fishId: String, ctx: Context): JSONObject =
        requestReply(JSONObject().put("fishId", fishId).put("messages", messages)
            .put("apiUrl", Prefs.modelBase(ctx)).put("apiKey", Prefs.modelKey(ctx))
            .put("model", Prefs.modelName(ctx)).put("maxTokens", 500))

    /** 模型服务的账户余额：{total_balance, granted_balance, topped_up_balance}。 */
    suspend fun balance(): JSONObject = withContext(Dispatchers.IO) {
        // Unlike the other requests, balance starts the brain itself when needed.
        if (!isRunning) start()
        val r = call("POST", "/balance", JSONObject().put("apiUrl", Prefs.modelBase(app)).put("apiKey", Prefs.modelKey(app)))
        if (!r.optBoolean("ok")) throw RuntimeException(r.optString("error").ifEmpty { "?" })
        r
    }

    /** 让大脑做搜索这类本机做不了的工具。 */
    fun tool(name: String, args: JSONObject): JSONObject = call("POST", "/tool/$name", args)

    private fun open(method: String, path: String, body: JSONObject?): HttpURLConnection {
        if (!isRunning) throw RuntimeException("手机脑子没在跑")
        val conn = URL("http://127.0.0.1:$port$path").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 5_000
        // 180,000 ms lets one model reply take up to three minutes.
        conn.readTimeout = 180_000
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        return conn
    }

    private fun call(method: String, path: String, body: JSONObject?): JSONObject {
        val conn = open(method, path, body)
        try {
            // A status of 400 or above is read from the error stream, so its JSON body is returned
            // rather than thrown. An empty body becomes {}.
            val text = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally { conn.disconnect() }
    }

    companion object {
        @Volatile private var one: BrainRunner? = null

        /** 整个 App 共用一个大脑。 */
        @Synchronized
        fun get(ctx: Context): BrainRunner {
            val app = ctx.applicationContext ?: ctx
            // A different application context stops the old brain and builds a new instance; the
            // same context returns the existing one.
            one?.let { if (it.app === app) return it; it.stop() }
            return BrainRunner(app) { Prefs.token(app) }.also { one = it }
        }
    }
}
