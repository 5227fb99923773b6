/*
 * Stores each conversation's messages as a JSON array file under filesDir/chat_cache, one file per
 * key. save keeps the newest 300 messages and overwrites the file. load rebuilds ChatMsg objects
 * and returns an empty list when the file is missing or unreadable. Errors are swallowed rather
 * than thrown.
 */
package com.dranovan.qianling.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 会话消息的本地持久缓存：每会话一个 JSON 文件，只留尾部 300 条。
 */
object ChatCache {
    private const val MAX = 300

    private fun dir(ctx: Context): File = File(ctx.filesDir, "chat_cache").apply { mkdirs() }
    private fun fileOf(ctx: Context, key: String): File =
        File(dir(ctx), key.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json")

    fun load(ctx: Context, key: String): List<ChatMsg> {
        val f = fileOf(ctx, key)
        if (!f.exists()) return emptyList()
        return runCatching {
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            val out = ArrayList<ChatMsg>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A field missing from a stored object reads as 0 or an empty string through the
                // opt getters.
                out.add(ChatMsg(
                    id = o.optLong("id"),
                    senderId = o.optString("senderId"),
                    senderName = o.optString("senderName"),
                    senderAvatar = o.optString("senderAvatar"),
                    text = o.optString("text"),
                    createdAt = o.optLong("createdAt"),
                ))
            }
            out
        }.getOrDefault(emptyList())
    }

    fun save(ctx: Context, key: String, msgs: List<ChatMsg>) {
        runCatching {
            val arr = JSONArray()
            // Only the last MAX entries are written, so a list of 350 keeps items 51 through 350.
            msgs.takeLast(MAX).forEach { m ->
                arr.put(JSONObject()
                    .put("id", m.id).put("senderId", m.senderId)
                    .put("senderName", m.senderName).put("senderAvatar", m.senderAvatar)
                    .put("text", m.text).put("createdAt", m.createdAt))
            }
            fileOf(ctx, key).writeText(arr.toString(), Charsets.UTF_8)
        }
    }

    /** 清空某会话的本地缓存。 */
    fun clear(ctx: Context, key: String) {
        runCatching { fileOf(ctx, key).delete() }
    }
}
