/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.dranovan.qianling.ui

class PluginSettingsItemKey(
    @JvmField val key: (Any?) -> Any?,
    @JvmField val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
