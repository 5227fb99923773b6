/*
 * Installs games from a server manifest into a folder per id under the app's private files
 * directory, reporting progress through GameState callbacks. fetchManifest turns the manifest JSON
 * into GamePack objects. install downloads each file to a .part file, checks its size and SHA-256,
 * then renames it into place, and writes installed.json only after every file has passed.
 * installedVersion and entryUrl rely on that marker, so a pack reads as installed only once a full
 * install has finished. remove deletes the whole folder, marker included.
 */
package com.dranovan.qianling.game

import android.content.Context
import com.dranovan.qianling.data.Api
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object GameInstaller {

    /**
     * Going through child keeps an id such as ../x from leaving the games folder.
     */
    private fun gameDir(ctx: Context, id: String): File =
        child(File(ctx.filesDir, "games"), id)

    /** base 下的 name，解析后必须仍在 base 里面。 */
    private fun child(base: File, name: String): File {
        val f = File(base, name)
        // The trailing separator keeps a sibling such as games2 from passing as inside games. For
        // example, base /x/games with name ../y resolves to /x/y and throws; an empty name also
        // throws.
        val root = base.canonicalPath + File.separator
        if (!f.canonicalPath.startsWith(root)) throw Exception("路径不对")
        return f
    }

    private fun markerFile(ctx: Context, id: String): File =
        File(gameDir(ctx, id), "installed.json")

    /** 已安装版本，没装过返回 null。 */
    fun installedVersion(ctx: Context, id: String): String? = runCatching {
        val f = markerFile(ctx, id)
        // A missing marker, unreadable JSON or a blank version all give null, and runCatching
        // turns path errors into null too.
        if (!f.isFile) null else JSONObject(f.readText()).optString("version").ifBlank { null }
    }.getOrNull()

    /** 入口文件的 file:// URL，query 非空时拼在 ? 后面。没装返回 null。 */
    fun entryUrl(ctx: Context, id: String, query: String = ""): String? {
        if (installedVersion(ctx, id) == null) return null
        val entry = File(gameDir(ctx, id), "index.html")
        // An empty index.html counts as not installed even when the marker exists.
        if (!entry.isFile || entry.length() <= 0) return null
        return "file://" + entry.absolutePath + if (query.isBlank()) "" else "?$query"
    }

    /** 拉清单。没有 games 数组时返回空列表。 */
    fun fetchManifest(): List<GamePack> {
        val j = Api.gameManifest()
        val arr = j.optJSONArray("games") ?: return emptyList()
        val out = mutableListOf<GamePack>()
        for (i in 0 until arr.length()) {
            // Non-object entries, packs with no files array and files with blank names are
            // skipped.
            val g = arr.optJSONObject(i) ?: continue
            val id = g.optString("id")
            val farr = g.optJSONArray("files") ?: continue
            val files = mutableListOf<GameFile>()
            for (k in 0 until farr.length()) {
                val f = farr.optJSONObject(k) ?: continue
                val n = f.optString("name")
                if (n.isBlank()) continue
                // A missing size reads as 0, which later turns off the length check.
                files.add(
                    GameFile(
                        name = n,
                        size = f.optLong("size"),
                        sha256 = f.optString("sha256").lowercase(),
                        url = f.optString("url"),
                    )
                )
            }
            // A pack is dropped when its id is blank or none of its files survived.
            if (id.isBlank() || files.isEmpty()) continue
            out.add(
                GamePack(
                    id = id,
                    label = g.optString("label", id),
                    version = g.optString("version"),
                    entry = g.optString("entry", "index.html"),
                    notes = g.optString("notes"),
                    totalBytes = g.optLong("totalBytes"),
                    files = files,
                )
            )
        }
        return out
    }

    /**
     * 下载并安装一整个游戏包。
     * 流程：逐文件下到 .part → 大小 + sha256 校验 → 校验过再落到正式目录。
     * 任一文件失败整件作废。
     */
    fun install(
        ctx: Context,
        pack: GamePack,
        onState: (GameState) -> Unit,
        cancelled: () -> Boolean = { false },
    ) {
        // With no positive totalBytes, files of 100 and 250 bytes give a total of 350.
        val total = if (pack.totalBytes > 0) pack.totalBytes else pack.files.sumOf { it.size }
        try {
            val dir = gameDir(ctx, pack.id)
            if (!dir.exists() && !dir.mkdirs()) throw Exception("建不了游戏目录")
            var done = 0L
            onState(GameState("downloading", pack.version, 0L, total))
            for (f in pack.files) {
                // Cancelling returns with no further state and no marker, and files already moved
                // stay on disk.
                if (cancelled()) return
                val part = child(dir, f.name + ".part")
                part.parentFile?.mkdirs()   // files in sub-folders of the pack
                // Progress adds the bytes of finished files to the current file's count: after a
                // 100-byte file, 40 bytes in reports 140.
                download(f, part) { got ->
                    onState(GameState("downloading", pack.version, done + got, total))
                }
                // A size of 0 skips this check, and a blank hash skips the next one.
                if (f.size > 0 && part.length() != f.size) {
                    part.delete(); throw Exception("文件大小不对")
                }
                if (f.sha256.isNotBlank()) {
                    val actual = sha256(part)
                    if (!actual.equals(f.sha256, ignoreCase = true)) {
                        part.delete(); throw Exception("校验失败，重新下过")
                    }
                }
                // 落盘：单文件直接落 index.html，多文件用原名（入口建议 index.html）
                val target = if (pack.files.size == 1) File(dir, "index.html") else child(dir, f.name)
                if (target.exists()) target.delete()
                if (!part.renameTo(target)) throw Exception("移动文件失败")
                // done advances by the manifest size, not the bytes read.
                done += f.size
            }
            // 写安装记录，作为「已装」的唯一依据
            markerFile(ctx, pack.id).writeText(
                JSONObject()
                    .put("id", pack.id)
                    .put("version", pack.version)
                    .put("size", total)
                    .put("installedAt", System.currentTimeMillis())
                    .toString()
            )
            // The marker is written before ready is sent.
            onState(GameState("ready", pack.version, total, total))
        } catch (e: Exception) {
            // Any failure, including path checks, ends in one error state with progress at 0. The
            // marker is not rewritten, and files already moved stay.
            onState(GameState("error", pack.version, 0, total, e.message ?: "下载失败"))
        }
    }

    fun remove(ctx: Context, id: String) {
        // Errors are ignored, so a partial delete can leave files behind.
        runCatching { gameDir(ctx, id).deleteRecursively() }
    }

    private fun download(f: GameFile, out: File, onChunk: (Long) -> Unit) {
        val url = if (f.url.startsWith("http")) f.url else Api.base.trimEnd('/') + f.url
        val conn = (URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
        }
        try {
            conn.inputStream.use { input ->
                out.outputStream().use { outp ->
                    val buf = ByteArray(32 * 1024)
                    var n: Int
                    var got = 0L
                    // onChunk gets the running byte count for this file, not the size of each
                    // chunk.
                    while (input.read(buf).also { n = it } > 0) {
                        outp.write(buf, 0, n)
                        got += n
                        onChunk(got)
                    }
                }
            }
        } finally {
            // Runs on success and on failure, so the connection is always released.
            conn.disconnect()
        }
        // An HTTP error status already throws when inputStream is read; here an empty body is
        // rejected.
        if (out.length() <= 0) throw Exception("下载到空文件")
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            while (s.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all, in the same form as
        // the lowercased manifest hash.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
