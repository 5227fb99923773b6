package com.dranovan.qianling.ui.components

/** Sticker set (assets/stickers/<name>.png). */
object Stickers {
    val names = listOf(
        "01_happy",
        "02_sad",
        "03_angry",
        "04_shy",
        "05_love",
        "06_sleep",
        "07_cheer",
        "08_wow",
        "09_cry",
        "10_smile",
        "11_wink",
        "12_think",
    )
    /** Trigger inside a bubble is "[sticker:<name>]". Returns the name, or null if it isn't one. */
    private val regex = Regex("""^\[sticker:(\d{2}_[a-z]+)]$""")
    /**
     * Any two-digit, underscore, lowercase name matches, even one missing from names. For such a
     * name, StickerView draws nothing.
     */
    fun parse(text: String): String? =
        regex.matchEntire(text.trim())?.groupValues?.get(1)
}
