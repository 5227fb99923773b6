package com.dranovan.qianling.music

/**
 * Gives every song the same null content type.
 */
class SongType(private val items: List<MusicApi.Song>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The item is read for its bounds check only; no content type is used.
        items[index]
        return null
    }
}
