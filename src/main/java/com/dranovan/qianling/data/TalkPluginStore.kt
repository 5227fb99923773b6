/*
 * Persists the user's talk plugins as a single JSON array string in a separate preferences file,
 * and builds prompt text from them. Each mutator reads the whole list through list(), changes it
 * in memory and writes it all back through save(). prompt() reads the same list and returns ""
 * when no plugin qualifies.
 */
package com.dranovan.qianling.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object TalkPluginStore {
    private const val FILE = "qianling_talk_plugins"
    private const val KEY = "items"

    fun list(ctx: Context): List<TalkPlugin> {
        // A missing key reads as "[]", which gives an empty list.
        val raw = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    TalkPlugin(
                        id = it.optString("id").ifBlank { newId() },
                        name = it.optString("name"),
                        content = it.optString("content"),
                        enabled = it.optBoolean("enabled", true),
                    )
                }
            }
        } catch (e: Throwable) { emptyList() }
    }

    fun save(ctx: Context, items: List<TalkPlugin>) {
        val arr = JSONArray()
        items.forEach { p ->
            arr.put(JSONObject().put("id", p.id).put("name", p.name).put("content", p.content).put("enabled", p.enabled))
        }
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    fun upsert(ctx: Context, plugin: TalkPlugin) {
        val cur = list(ctx).toMutableList()
        val i = cur.indexOfFirst { it.id == plugin.id }
        // A matching id is replaced in place, keeping the order; otherwise the plugin is appended
        // at the end.
        if (i >= 0) cur[i] = plugin else cur.add(plugin)
        save(ctx, cur)
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites the file.
     */
    fun remove(ctx: Context, id: String) = save(ctx, list(ctx).filterNot { it.id == id })

    fun toggle(ctx: Context, id: String, on: Boolean) =
        save(ctx, list(ctx).map { if (it.id == id) it.copy(enabled = on) else it })

    /**
     * "p_" plus the first 8 hex characters of a random UUID gives a 10-character id.
     */
    fun newId(): String = "p_" + UUID.randomUUID().toString().replace("-", "").take(8)

    /** 拼进提示词用的一段；没开的插件不会出现。 */
    fun prompt(ctx: Context): String {
        // A plugin is included only if it is enabled and its content is not blank.
        val on = list(ctx).filter { it.enabled && it.content.isNotBlank() }
        if (on.isEmpty()) return ""
        return buildString {
            append("【说话方式插件】\n")
            // For example, a blank name with content " hi " produces "- 未命名：hi".
            on.forEach { append("- ${it.name.ifBlank { "未命名" }}：${it.content.trim()}\n") }
            append("这些是主人给你定的说话方式，回话时照做。")
        }
    }
}
