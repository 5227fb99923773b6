/*
 * Parses the cities.json asset into an ordered map from province to (city name, weather id) pairs,
 * caches it, and serves id lookups and province and city lists from it. Every public call goes
 * through table, so only the first call reads the asset.
 */
package com.dranovan.qianling.data

import android.content.Context
import org.json.JSONObject

/**
 * 省份→城市（带气象 weatherid）表，读取自 assets/cities.json，首次读取后缓存。
 * - [weatherIdOf]：按“市名”反查 weatherid。
 * - [provinces]/[citiesOf]：省市列表数据源。
 */
object Cities {
    /**
     * Null until table first runs; after that it holds the parsed map, even when that map is
     * empty.
     */
    @Volatile private var cache: Map<String, List<Pair<String, Int>>>? = null

    fun table(ctx: Context): Map<String, List<Pair<String, Int>>> {
        cache?.let { return it }
        val out = LinkedHashMap<String, List<Pair<String, Int>>>()
        // A missing or malformed asset is swallowed here, and whatever was parsed before the
        // failure, possibly nothing, is cached for good.
        runCatching {
            val json = ctx.assets.open("cities.json").bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            for (prov in root.keys()) {
                val arr = root.optJSONArray(prov) ?: continue
                val list = ArrayList<Pair<String, Int>>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val n = o.optString("n"); val w = o.optInt("w")
                    // Cities without a name or without a positive w are dropped; optInt yields 0
                    // when w is absent.
                    if (n.isNotEmpty() && w > 0) list.add(n to w)
                }
                if (list.isNotEmpty()) out[prov] = list
            }
        }
        cache = out
        return out
    }

    fun weatherIdOf(ctx: Context, city: String?): Int? {
        val name = city?.trim() ?: return null
        if (name.isBlank()) return null
        // Drops the trailing suffixes in turn, so "朝阳区" becomes "朝阳"; a bare suffix leaves short
        // empty, which the fuzzy test guards against.
        val short = name.removeSuffix("市").removeSuffix("区").removeSuffix("县")
        // An exact name anywhere in the table wins; else provinces are scanned in table order, and
        // the first province with a fuzzy match wins.
        table(ctx).values.flatten().firstOrNull { (c, _) -> c == short || c == name }?.let { return it.second }
        for (cities in table(ctx).values) {
            // 每个省内取第一个精确或模糊匹配的城市
            val hit = cities.firstOrNull { (c, _) ->
                c == short || c == name || (short.isNotEmpty() && (c.contains(short) || short.contains(c)))
            }
            if (hit != null) return hit.second
        }
        return null
    }

    fun provinces(ctx: Context): List<String> = table(ctx).keys.toList()
    fun citiesOf(ctx: Context, province: String): List<String> = table(ctx)[province]?.map { it.first } ?: emptyList()
}
