/*
 * Keeps the app's settings in one private SharedPreferences file: the server base address, login
 * token, own user id, a first-launch guide flag, a model address, key and name, and one more base
 * address. Every getter opens the file fresh, and every setter writes with apply(). Because of
 * that, a read right after a save in the same process sees the new value, while the disk write may
 * still be pending. The file is the only shared state, and no call order is required.
 */
package com.dranovan.qianling.data

import android.content.Context

/** SharedPreferences 薄封装：API 地址、登录 token、首启引导标记 */
object Prefs {
    /**
     * Every key below lives in this one file name, so changing it would leave all previously
     * stored values unread.
     */
    private const val FILE = "dranovan-native"
    private const val KEY_BASE = "api_base"
    private const val KEY_TOKEN = "token"
    private const val KEY_GUIDE = "guide_shown"
    private const val KEY_MY_ID = "my_user_id"
    private const val KEY_MODEL_BASE = "model_base"
    private const val KEY_MODEL_KEY = "model_key"
    private const val KEY_MODEL_NAME = "model_name"
    private const val KEY_FISH_OUT = "fish_out_base"

    /**
     * Only a missing key falls back to the built-in address; an explicitly saved empty string
     * comes back unchanged.
     */
    fun apiBase(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_BASE, null) ?: "https://app-server.example"

    /**
     * The value is trimmed but not validated, so " x " reads back as "x".
     */
    fun saveApiBase(ctx: Context, value: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(KEY_BASE, value.trim()).apply()
    }

    /** 自带模型的 API 地址（空 = 未设置） */
    fun modelBase(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_MODEL_BASE, "") ?: ""

    fun saveModelBase(ctx: Context, value: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(KEY_MODEL_BASE, value.trim()).apply()
    }

    /**
     * Like the other string getters except token(), a missing key reads as "", so callers test for
     * emptiness rather than null.
     */
    fun modelKey(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_MODEL_KEY, "") ?: ""

    fun saveModelKey(ctx: Context, value: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(KEY_MODEL_KEY, value.trim()).apply()
    }

    fun modelName(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_MODEL_NAME, "") ?: ""

    fun saveModelName(ctx: Context, value: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(KEY_MODEL_NAME, value.trim()).apply()
    }

    /** 模型设置里一起存 key 和模型名；地址不动（空 = 默认地址）。 */
    fun saveModel(ctx: Context, key: String, name: String) {
        // Each call trims and commits separately, so the key and the name are two independent
        // writes.
        saveModelKey(ctx, key)
        saveModelName(ctx, name)
    }

    fun fishOutBase(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_FISH_OUT, "") ?: ""

    fun saveFishOutBase(ctx: Context, value: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(KEY_FISH_OUT, value.trim()).apply()
    }

    /**
     * This defaults to false, so a fresh install shows the guide until markGuideShown runs;
     * nothing here clears it again.
     */
    fun guideShown(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_GUIDE, false)

    fun markGuideShown(ctx: Context) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_GUIDE, true).apply()
    }

    /**
     * Returns null when no token is stored, which is the state that saveToken(null) produces.
     */
    fun token(ctx: Context): String? =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    fun myId(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_MY_ID, "") ?: ""

    fun saveMyId(ctx: Context, value: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(KEY_MY_ID, value.trim()).apply()
    }

    fun saveToken(ctx: Context, token: String?) {
        // The braces use Kotlin's scope function apply, while the trailing .apply() is the
        // editor's asynchronous commit.
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().apply {
            // A null token removes the key instead of storing "". Unlike the other strings, the
            // token is stored untrimmed.
            if (token == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, token)
        }.apply()
    }
}
