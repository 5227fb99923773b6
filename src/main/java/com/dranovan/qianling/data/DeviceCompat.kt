/*
 * Classifies the device by lowercase substring checks on the build manufacturer and brand. It maps
 * that class to a display label, a settings path for allowing unknown-app installs, and an
 * optional background download tip. Every mapping tests the checks in the same order, so the first
 * match decides.
 */
package com.dranovan.qianling.data

import android.os.Build

/**
 * 国产 ROM 识别，并给出对应 ROM 的引导提示。
 */
object DeviceCompat {
    /**
     * Read once when the object initializes; a null value becomes an empty string, so every check
     * below is then false.
     */
    private val manufacturer = Build.MANUFACTURER?.lowercase().orEmpty()
    private val brand = Build.BRAND?.lowercase().orEmpty()

    fun isMiui(): Boolean = manufacturer.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")
    fun isHuawei(): Boolean = manufacturer.contains("huawei") || manufacturer.contains("honor") || brand.contains("honor")
    fun isOppo(): Boolean = manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme") || brand.contains("oppo") || brand.contains("oneplus")
    fun isVivo(): Boolean = manufacturer.contains("vivo") || brand.contains("vivo") || brand.contains("iqoo")
    fun isSamsung(): Boolean = manufacturer.contains("samsung")
    fun isMeizu(): Boolean = manufacturer.contains("meizu")
    /**
     * Devices that match no check show the raw manufacturer without lowercasing, or a generic
     * fallback when it is null.
     */
    fun label(): String = when {
        isMiui() -> "小米 / 红米"
        isHuawei() -> "华为 / 荣耀"
        isOppo() -> "OPPO / 一加 / realme"
        isVivo() -> "vivo / iQOO"
        isSamsung() -> "三星"
        isMeizu() -> "魅族"
        else -> Build.MANUFACTURER ?: "安卓"
    }

    /** 该 ROM 上"允许安装未知应用"的开启路径（一句话）。 */
    fun installPathHint(): String = when {
        isMiui() -> "设置 → 应用设置 → 应用管理 → 千灵 → 安装未知应用 → 允许"
        isHuawei() -> "设置 → 应用和服务 → 应用管理 → 千灵 → 安装未知应用 → 允许"
        isOppo() -> "设置 → 应用管理 → 千灵 → 安装未知应用 → 允许（如提示安装校验，选「仍要安装」）"
        isVivo() -> "设置 → 应用与权限 → 应用管理 → 千灵 → 安装未知应用 → 允许（i管家拦截时选「继续安装」）"
        isSamsung() -> "设置 → 应用程序 → 千灵 → 安装未知应用 → 允许"
        isMeizu() -> "设置 → 应用管理 → 千灵 → 安装未知应用 → 允许"
        else -> "设置 → 应用 → 千灵 → 安装未知应用 → 允许"
    }

    /** 后台下载的补充说明（无则返回 null 不展示）。 */
    fun backgroundHint(): String? = when {
        // Only the first four classes get a tip; the other two classes and unmatched devices get
        // null.
        isMiui() -> "小米：更新时别切走太久，或把千灵设成「不限制后台」更稳"
        isHuawei() -> "华为：更新时保持千灵在前台，避免「应用启动管理」掐掉下载"
        isOppo() -> "OPPO：给千灵关掉「耗电保护」的限制，下载更稳"
        isVivo() -> "vivo：给千灵允许「后台高耗电」，下载更稳"
        else -> null
    }
}
