/*
 * Turns an (index, song) key function into one taking only the index.
 */
package com.dranovan.qianling.music

class SongKey(
    private val key: (index: Int, item: MusicApi.Song) -> Any,
    private val items: List<MusicApi.Song>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])

}
